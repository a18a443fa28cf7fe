/*
 * Supplies a Writer that XML-escapes text before passing it to another Writer. The characters &,
 * <, >, " and ' become the five predefined entities, and all other characters pass through
 * unchanged. The returned writer ignores the model map and reads the shared static entity arrays.
 * Its close does nothing, while flush forwards to the target.
 */
package app.core;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class XmlEscapingWriterFactory implements WritableTemplate {
   /**
    * The writers pass entity lengths as literals: 4 for &lt; and &gt;, 5 for &amp;, 6 for &quot;
    * and &apos;. Those literals must change together with this text.
    */
   public static final char[] LT_ENTITY = "&lt;".toCharArray();
   public static final char[] GT_ENTITY = "&gt;".toCharArray();
   public static final char[] AMP_ENTITY = "&amp;".toCharArray();
   public static final char[] QUOT_ENTITY = "&quot;".toCharArray();
   public static final char[] APOS_ENTITY = "&apos;".toCharArray();

   /**
    * These return the shared arrays themselves, which every writer reads, so callers must not
    * modify them.
    */
   public static char[] quotEntity() {
      return QUOT_ENTITY;
   }

   public static char[] aposEntity() {
      return APOS_ENTITY;
   }

   public static char[] ltEntity() {
      return LT_ENTITY;
   }

   public static char[] ampEntity() {
      return AMP_ENTITY;
   }

   public static char[] gtEntity() {
      return GT_ENTITY;
   }

   @Override
   public Writer writeTo(Writer out, Map model) {
      // java.io.Writer routes write(String) and append through write(char[], int, int), so text
      // written those ways is escaped too.
      return new Writer() {
         public void write(int c) throws IOException {
            // Each special character expands to its entity; for example, '&' writes the five
            // characters &amp;.
            switch(c) {
            case '&':
               out.write(XmlEscapingWriterFactory.ampEntity(), 0, 5);
               break;
            case '\'':
               out.write(XmlEscapingWriterFactory.aposEntity(), 0, 6);
               break;
            case '<':
               out.write(XmlEscapingWriterFactory.ltEntity(), 0, 4);
               break;
            case '>':
               out.write(XmlEscapingWriterFactory.gtEntity(), 0, 4);
               break;
            case '"':
               out.write(XmlEscapingWriterFactory.quotEntity(), 0, 6);
               break;
            default:
               out.write(c);
            }

         }

         // Plain characters are written in runs, not one by one. For "a<b" this writes "a", then
         // "&lt;", then "b".
         public void write(char[] data, int start, int len) throws IOException {
            int end = start + len;
            int anchor = start;
            int index = start;
            for(; index < end; ++index) {
               char c = data[index];
               switch(c) {
               case '\"':
                  // Writes the pending plain run before the entity. For two special characters in
                  // a row, index - anchor is 0 and nothing extra is written.
                  out.write(data, anchor, index - anchor);
                  out.write(XmlEscapingWriterFactory.quotEntity(), 0, 6);
                  // The next plain run starts just after the escaped character.
                  anchor = index + 1;
                  break;
               case '&':
                  out.write(data, anchor, index - anchor);
                  out.write(XmlEscapingWriterFactory.ampEntity(), 0, 5);
                  anchor = index + 1;
                  break;
               case '\'':
                  out.write(data, anchor, index - anchor);
                  out.write(XmlEscapingWriterFactory.aposEntity(), 0, 6);
                  anchor = index + 1;
                  break;
               case '<':
                  out.write(data, anchor, index - anchor);
                  out.write(XmlEscapingWriterFactory.ltEntity(), 0, 4);
                  anchor = index + 1;
                  break;
               case '>':
                  out.write(data, anchor, index - anchor);
                  out.write(XmlEscapingWriterFactory.gtEntity(), 0, 4);
                  anchor = index + 1;
               }
            }

            // When the range ends with a special character, anchor equals end and nothing more is
            // written. With len 0, nothing is written at all.
            int remaining = end - anchor;
            if (remaining > 0) {
               out.write(data, anchor, remaining);
            }

         }

         // Closing leaves out open, so out's owner must close it.
         public void close() {
         }

         public void flush() throws IOException {
            out.flush();
         }
      };
   }
}
