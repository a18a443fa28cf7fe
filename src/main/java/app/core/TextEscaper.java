/*
 * Turns the bytes of an ItemCollection into C-style escaped text. Quotes and backslash are
 * escaped, codes 7 to 13 get letter escapes, other values outside space to tilde become
 * three-digit octal, and everything else passes through as a character.
 */
package app.core;

public final class TextEscaper {

    public static String escapeBytes(ItemCollection bytes) {
        // The capacity is only a starting size, since escapes make the result longer.
        StringBuilder stringBuilder = new StringBuilder(bytes.size());
        for (int i = 0; i < bytes.size(); i++) {
            int c = bytes.byteAt(i);
            String str;
            if (c != '\"') {
                switch (c) {
                    case 7:
                        str = "\\a";
                        break;
                    case 8:
                        str = "\\b";
                        break;
                    case 9:
                        str = "\\t";
                        break;
                    case 10:
                        str = "\\n";
                        break;
                    case 11:
                        str = "\\v";
                        break;
                    case 12:
                        str = "\\f";
                        break;
                    case 13:
                        str = "\\r";
                        break;
                    default:
                        switch (c) {
                            case '\'':
                                str = "\\'";
                                break;
                            case '\\':
                                str = "\\\\";
                                break;
                            default:
                                // Non-printable values become a three-digit octal escape.
                                if (c < ' ' || c > '~') {
                                    stringBuilder.append('\\');
                                    // Only the low eight bits reach the digits, because each shift
                                    // is masked before adding '0' (48). So 127 gives \177 and -1
                                    // gives \377.
                                    stringBuilder.append((char) (((c >>> 6) & 3) + 48));
                                    stringBuilder.append((char) (((c >>> 3) & 7) + 48));
                                    c = (c & 7) + 48;
                                }
                                stringBuilder.append((char) c);
                                // continue skips the append of str below, since this value was
                                // already written directly.
                                continue;
                        }
                }
            } else {
                str = "\\\"";
            }
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }
}
