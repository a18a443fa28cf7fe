/*
 * Represents a character set as a BitSet over the 128 ASCII codes, plus one flag that stands for
 * every character at or above 128, and tests whole strings against it. The nested Builder fills a
 * BitSet through chained calls, and build wraps that BitSet in a matcher. negate and describe
 * derive a complement and a readable listing from the same two fields. Bits above 127 never affect
 * matching or describing.
 */
package app.core;

import java.util.BitSet;

public class CharMatcher {
    public final BitSet bits;
    public final boolean containsNonAscii;

    public CharMatcher(BitSet bits, boolean containsNonAscii) {
        this.bits = bits;
        this.containsNonAscii = containsNonAscii;
    }

    /**
     * Returns false at the first failing character and true otherwise, so an empty string always
     * matches. Example: with bits 'a' to 'z' set and the flag false, "abc" matches but "abé" fails
     * because é is above 127.
     */
    public boolean matches(String str) {
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (charAt >= 128) {
                if (!this.containsNonAscii) {
                    return false;
                }
            } else if (!this.bits.get(charAt)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flips bits 0 to 127 on a copy, so this matcher is unchanged, and inverts the non-ASCII flag.
     * Each char therefore matches exactly one of the two matchers.
     */
    public CharMatcher negate() {
        BitSet bitSet = (BitSet) this.bits.clone();
        bitSet.flip(0, 128);
        return new CharMatcher(bitSet, !this.containsNonAscii);
    }

    @Override
    public String toString() {
        return describe(false);
    }

    /**
     * Lists each set ASCII code in ascending order. Tab, newline and carriage return are shown
     * escaped, and space is shown as <space>, even when omitControlChars is true. Other codes
     * below 32, and 127, appear as their number in parentheses or are skipped. Example: bits 1, 9
     * and 65 give "[ (1) \t A ]", or "[ \t A ]" when omitting.
     */
    public String describe(boolean omitControlChars) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < 128; i++) {
            if (this.bits.get(i)) {
                char c = (char) i;
                String str = null;
                switch (c) {
                    case '\t':
                        str = "\\t";
                        break;
                    case '\n':
                        str = "\\n";
                        break;
                    case '\r':
                        str = "\\r";
                        break;
                    case ' ':
                        str = "<space>";
                        break;
                    default:
                        if (i < 32 || i == 127) {
                            if (!omitControlChars) {
                                str = "(" + i + ")";
                                break;
                            } else {
                                // Continues the outer for loop, so neither the separator nor the
                                // character is appended.
                                continue;
                            }
                        }
                }
                sb.append(' ');
                if (str == null) {
                    sb.append(c);
                } else {
                    sb.append(str);
                }
            }
        }
        sb.append(" ]");
        return sb.toString();
    }

    public static BitSet bitsOf(CharMatcher charMatcher) {
        return charMatcher.bits;
    }

    public static boolean containsNonAsciiOf(CharMatcher charMatcher) {
        return charMatcher.containsNonAscii;
    }

    public static class Builder {
        public final BitSet bits;
        public boolean containsNonAscii;

        public Builder() {
            this.bits = new BitSet(128);
            this.containsNonAscii = false;
        }

        /**
         * Copies the matcher's BitSet, so later builder calls leave that matcher alone.
         */
        public Builder(CharMatcher charMatcher) {
            this.bits = (BitSet) CharMatcher.bitsOf(charMatcher).clone();
            this.containsNonAscii = CharMatcher.containsNonAsciiOf(charMatcher);
        }

        public Builder enableNonAscii() {
            this.containsNonAscii = true;
            return this;
        }

        public Builder addAllChars(String str) {
            setChars(str, true);
            return this;
        }

        public Builder removeChars(String str) {
            setChars(str, false);
            return this;
        }

        public Builder addChar(char c) {
            this.bits.set(c);
            return this;
        }

        public Builder removeChar(char c) {
            this.bits.set(c, false);
            return this;
        }

        /**
         * Both ends are inclusive: addRange(32, 126) sets codes 32 through 126. A start greater
         * than the end plus one makes BitSet.set throw IndexOutOfBoundsException.
         */
        public Builder addRange(int i, int i2) {
            this.bits.set(i, i2 + 1);
            return this;
        }

        /**
         * Also sets the non-ASCII flag, so the result matches every string.
         */
        public Builder addAllAscii() {
            this.bits.set(0, 128);
            this.containsNonAscii = true;
            return this;
        }

        public Builder addPrintable() {
            return addRange(32, 126);
        }

        /**
         * Passes this builder's own BitSet without copying, so later calls on the builder also
         * change the returned matcher.
         */
        public CharMatcher build() {
            return new CharMatcher(this.bits, this.containsNonAscii);
        }

        /**
         * Sets or clears one bit per character; repeated characters have no extra effect.
         */
        public final void setChars(String str, boolean value) {
            for (int i = 0; i < str.length(); i++) {
                this.bits.set(str.charAt(i), value);
            }
        }
    }
}
