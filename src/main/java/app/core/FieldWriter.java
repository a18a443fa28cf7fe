/*
 * Appends name and value pairs to a text dump, one indented line per value.
 */
package app.core;

import java.util.List;

public final class FieldWriter {
    private FieldWriter() {
    }

    public static void printField(StringBuilder buffer, int indent, String name, Object value) {
        // A list prints one line per element under the same name, nested lists flatten, and an
        // empty list prints nothing.
        if (value instanceof List) {
            for (Object element : (List<?>) value) {
                printField(buffer, indent, name, element);
            }
            return;
        }
        buffer.append('\n');
        for (int i = 0; i < indent; i++) {
            buffer.append(' ');
        }
        buffer.append(name);
        // ItemCollection values are escaped and quoted; other values use their toString, so a null
        // value prints as null.
        if (value instanceof ItemCollection) {
            buffer.append(": \"").append(TextEscaper.escapeBytes((ItemCollection) value)).append('"');
        } else {
            buffer.append(": ").append(value);
        }
    }
}
