/*
 * String built-in that wraps its input in a lazily evaluated result, whose encoding step escapes
 * the text with a charset chosen by the caller, through StringEscaper.
 */
package app.core;

import freemarker.core.Environment;

import java.io.UnsupportedEncodingException;

public class EncodingFunction extends StringBuiltin {
    @Override
    public TemplateModel computeResult(String s, Environment env) {
        return new EncodingCall(this, s, env);
    }

    public static class EncodingCall extends EncodingResult {
        public EncodingCall(freemarker.core.break_ builtIn, String s, Environment argsEnv) {
            super(builtIn, s, argsEnv);
        }

        @Override
        public String encodeWithCharset(String charset) throws UnsupportedEncodingException {
            // text is the string held by EncodingResult after the constructor passes s to it.
            return StringEscaper.escape(text, charset);
        }
    }
}
