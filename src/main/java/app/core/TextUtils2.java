/*
 * Static string helpers: one rewrites line breaks as a literal backslash-n, and the other two
 * strip whitespace from one end.
 */
package app.core;

public final class TextUtils2 {
    // Replaces CR, LF and CRLF with a backslash-n sequence; copies the input only when needed.
    public static String escapeNewlines(String input) {
        int i = 0;
        StringBuilder stringBuilder = null;
        char charA = 0;
        while (i < input.length()) {
            char charB = input.charAt(i);
            if (charB == '\r' || charB == '\n') {
                if (stringBuilder == null) {
                    // Created at the first break and seeded with the text before it; twice the
                    // length covers the worst case, where every char is a break.
                    stringBuilder = new StringBuilder(input.length() * 2);
                    stringBuilder.append(input, 0, i);
                }
                // A LF right after a CR is skipped, so CRLF yields one escape: "a\r\nb" becomes
                // a\nb with a literal backslash, while "\n\n" gives two.
                if (charB != '\n' || charA != '\r') {
                    stringBuilder.append("\\n");
                }
            } else if (stringBuilder != null) {
                stringBuilder.append(charB);
            }
            i++;
            charA = charB;
        }
        // The same String object comes back when no break was found.
        return stringBuilder != null ? stringBuilder.toString() : input;
    }

    public static String trimEnd(String input) {
        int length = input.length() - 1;
        while (length >= 0 && Character.isWhitespace(input.charAt(length))) {
            length--;
        }
        // For empty or all-whitespace input the index ends at -1, so end is 0 and the result is
        // empty.
        int end = length + 1;
        return input.substring(0, end);
    }

    public static String trimStart(String input) {
        int i = 0;
        // Stops at the first non-whitespace char; all-whitespace input leaves i equal to the
        // length and gives an empty result.
        while (i < input.length() && Character.isWhitespace(input.charAt(i))) {
            i++;
        }
        return input.substring(i);
    }
}
