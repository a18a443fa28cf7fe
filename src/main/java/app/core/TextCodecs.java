package app.core;

public class TextCodecs {
    public static IdnaConverter2 codec = new IdnaConverter();

    public static String encode(String value) {
        return codec.encode(value);
    }

    public static String decode(String value) {
        return codec.decode(value);
    }
}
