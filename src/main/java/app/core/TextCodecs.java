/*
 * Converts domain names between Unicode and ASCII forms through a replaceable static
 * IdnaTransformator, which defaults to IdnaConverter.
 */
package app.core;

import org.minidns.idna.IdnaTransformator;

public class TextCodecs {
    public static IdnaTransformator codec = new IdnaConverter();

    public static String encode(String value) {
        return codec.toASCII(value);
    }

    public static String decode(String value) {
        return codec.toUnicode(value);
    }
}
