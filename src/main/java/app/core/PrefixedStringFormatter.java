/*
 * Formats a value as its toString text, preceded by the article that FreeMarker's
 * _MessageUtil.getAOrAn returns for that text and a space.
 */
package app.core;

import freemarker.core._MessageUtil;

public class PrefixedStringFormatter extends TypeAdapter {
   @Override
   public String compute(Object object) {
      String value = object.toString();
      return _MessageUtil.getAOrAn(value) + " " + value;
   }

   public PrefixedStringFormatter(Object defaultWhenNull) {
      super(defaultWhenNull);
   }
}
