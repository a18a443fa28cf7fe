/*
 * Works by recursive descent over an android.util.JsonReader. Each call consumes exactly one
 * complete value, including every nested member, and leaves the reader just after it.
 */
package app.core;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads one JSON value: objects become maps, arrays lists, numbers Long or Double. */
public final class JsonValueParser {

    /**
     * It has the same signature as parseValue, so parseValue fits it as a method reference.
     */
    public interface ValueReader {
        Object readValue(JsonReader reader) throws IOException;
    }

    public static Object parseValue(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                Map<String, Object> map = new HashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    // nextName must be read before the recursive call consumes the member's value;
                    // a repeated name keeps its last value.
                    map.put(reader.nextName(), parseValue(reader));
                }
                reader.endObject();
                return map;
            case BEGIN_ARRAY:
                List<Object> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(parseValue(reader));
                }
                reader.endArray();
                return list;
            case STRING:
                return reader.nextString();
            case NUMBER:
                // Integer text such as "42" becomes Long 42. Text like "1.5", "1e3", or an integer
                // too big for a long such as 9223372036854775808 fails parseLong and becomes a
                // Double.
                String number = reader.nextString();
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    return Double.parseDouble(number);
                }
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return null;
            default:
                // NAME, END_OBJECT, END_ARRAY and END_DOCUMENT are not values, so reaching one
                // here is an error.
                throw new IOException("Unexpected JSON token " + reader.peek());
        }
    }
}
