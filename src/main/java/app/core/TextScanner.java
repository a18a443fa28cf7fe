/*
 * Scans characters from a mark-supporting Reader through a window of at most 32768 chars, for
 * tokenizers that peek, match and consume text. Most methods first call fillBuffer, which slides
 * the window forward once bufferPos passes refillThreshold; reads then work directly on charBuf
 * between bufferPos and bufferEnd. Consumed runs are returned through cacheString, which reuses
 * String objects for short repeated tokens. bufferOffset plus bufferPos gives the position in the
 * whole input, and a mark set with mark() holds only until the next refill resets markPos to zero.
 */
package app.core;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Locale;

import org.jsoup.UncheckedIOException;
import org.jsoup.helper.Validate;

public final class TextScanner {
    /**
     * Also the readahead limit passed to reader.mark, so one read of up to 32768 chars can be
     * reset.
     */
    private static final int BUFFER_SIZE = 0x8000;
    /**
     * Chars kept ahead of the refill point: with a full buffer, refilling once the position
     * reaches 32768 - 8192 = 24576 leaves at least 8192 chars visible for lookahead.
     */
    private static final int BUFFER_MARGIN = 8192;
    public final Reader reader;
    public final char[] charBuf;
    /**
     * Index in charBuf of the next char to read; bufferEnd is the count of valid chars, so the
     * buffer is exhausted when bufferPos >= bufferEnd.
     */
    public int bufferPos;
    public int bufferEnd;
    public int refillThreshold; // detects running out of buffer contents
    /**
     * Chars dropped by earlier refills; added to bufferPos to give absolutePos.
     */
    public int bufferOffset;
    public int markPos;
    /**
     * 512 slots; the size must stay a power of two because cacheString picks a slot with hash &
     * 511.
     */
    public final String[] stringCache = new String[512];

    public TextScanner(Reader reader) {
        this(reader, BUFFER_SIZE);
    }

    public TextScanner(Reader reader, int bufferSize) {
        Validate.notNull(reader);
        // fillBuffer resets the reader to its mark after every read, so a reader without mark
        // support is rejected up front.
        Validate.isTrue(reader.markSupported());
        this.reader = reader;
        // The first fillBuffer runs at once because refillThreshold starts at 0.
        charBuf = new char[bufferSize > 32768 ? 32768 : bufferSize];
        fillBuffer();
    }


    public TextScanner(String input) {
        // StringReader supports mark, and the input length sizes the buffer, so short strings get
        // a small array.
        this(new StringReader(input), input.length());
    }

    /**
     * Runs longer than 12 chars always get a new String, and empty runs give "". Shorter runs are
     * hashed like String.hashCode and mapped to one slot; on a hit the stored string is compared
     * char by char and reused if equal, otherwise the slot is overwritten. For example "a" hashes
     * to 97 and lands in slot 97.
     */
    public static String cacheString(final char[] charBuf, final String[] stringCache, final int start, final int count) {
        // limit (no cache):
        if (count > 12)
            return new String(charBuf, start, count);
        if (count < 1)
            return "";

        // calculate hash:
        int hash = 0;
        int offset = start;
        for (int i = 0; i < count; i++) {
            hash = 31 * hash + charBuf[offset++];
        }

        // get from cache
        final int index = hash & stringCache.length - 1;
        String cached = stringCache[index];

        if (cached == null) { // miss, add
            cached = new String(charBuf, start, count);
            stringCache[index] = cached;
        } else { // hashcode hit, check equality
            if (rangeEquals(charBuf, start, count, cached)) { // hit
                return cached;
            } else { // hashcode conflict
                cached = new String(charBuf, start, count);
                stringCache[index] = cached; // replace the cached entry
            }
        }

        return cached;
    }

    public static boolean rangeEquals(final char[] charBuf, int start, int count, final String cached) {
        if (count == cached.length()) {
            int i = start;
            int j = 0;
            while (count-- != 0) {
                if (charBuf[i++] != cached.charAt(j++))
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the distance from bufferPos to the first match, or -1; chars beyond bufferEnd are
     * not searched.
     */
    public int indexOfChar(char needle) {
        fillBuffer();
        for (int pos = bufferPos; pos < bufferEnd; pos++)
            if (needle == charBuf[pos])
                return pos - bufferPos;
        return -1;
    }

    /**
     * Stops at whitespace, '/', '>' or NUL, leaving that char unconsumed; returns "" when the
     * current char is already a stop char.
     */
    public String consumeTagName() {
        fillBuffer();

        int pos = bufferPos;
        final int start = bufferPos;
        final int end = bufferEnd;
        final char[] queue = charBuf;

        while (pos < end) {
            final char c = queue[pos];
            if (c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == ' ' || c == '/' || c == '>' || c == '\0')
                break;
            pos++;
        }

        bufferPos = pos;
        return pos > start ? cacheString(charBuf, stringCache, start, pos - start) : "";
    }


    /**
     * Takes ASCII digits only; when none follow, bufferPos is unchanged and cacheString returns
     * "".
     */
    public String consumeDigits() {
        fillBuffer();

        int pos = bufferPos;
        final int start = bufferPos;
        final int end = bufferEnd;
        while (pos < end) {
            final char c = charBuf[pos];
            if (c >= '0' && c <= '9')
                pos++;
            else
                break;
        }
        bufferPos = pos;

        return cacheString(charBuf, stringCache, start, pos - start);
    }

    /**
     * Leaves c itself unconsumed; when c is not in the buffer, everything left in the buffer is
     * consumed instead.
     */
    public String consumeTo(char c) {
        int offset = indexOfChar(c);
        if (offset != -1) {
            String consumed = cacheString(charBuf, stringCache, bufferPos, offset);
            bufferPos += offset;
            return consumed;
        } else {
            return consumeToEnd();
        }
    }

    /**
     * Like consumeTo but searches for a whole sequence through indexOf.
     */
    public String consumeToString(String seq) {
        int offset = indexOf(seq);
        if (offset != -1) {
            String consumed = cacheString(charBuf, stringCache, bufferPos, offset);
            bufferPos += offset;
            return consumed;
        } else {
            return consumeToEnd();
        }
    }

    /**
     * Checks each char against every entry of chars, so cost grows with both; consumeToAnySorted
     * uses binary search instead.
     */
    public String consumeToAny(final char... chars) {
        fillBuffer();
        final int start = bufferPos;
        final int remaining = bufferEnd;
        final char[] val = charBuf;

        OUTER:
        while (bufferPos < remaining) {
            for (final char c : chars) {
                if (val[bufferPos] == c)
                    break OUTER;
            }
            bufferPos++;
        }

        return bufferPos > start ? cacheString(charBuf, stringCache, start, bufferPos - start) : "";
    }

    /**
     * seq must be non-empty, since its first char is read unconditionally. Each candidate start is
     * found by the skip loop, then the rest of seq is compared; a match that would run past
     * bufferEnd is not reported, and the result is relative to bufferPos.
     */
    public int indexOf(CharSequence seq) {
        fillBuffer();
        // doesn't handle scanning for surrogates
        char startChar = seq.charAt(0);
        for (int offset = bufferPos; offset < bufferEnd; ++offset) {
            // scan to first instance of startchar:
            if (startChar != charBuf[offset])
                while (++offset < bufferEnd && startChar != charBuf[offset]) {
                    /* empty */
                }
            int i = offset + 1;
            final int last = i + seq.length() - 1;
            if (offset < bufferEnd && last <= bufferEnd) {
                for (int j = 1; i < last && seq.charAt(j) == charBuf[i]; i++, j++) {
                    /* empty */
                }
                if (i == last) // found full sequence
                    return offset - bufferPos;
            }
        }
        return -1;
    }

    /**
     * Checks only the current char; false when no input remains.
     */
    public boolean matchesAny(char... seq) {
        if (isEmpty())
            return false;

        fillBuffer();
        final char c = charBuf[bufferPos];
        for (final char seek : seq) {
            if (seek == c)
                return true;
        }
        return false;
    }

    /**
     * Moves one char without refilling or bounds checks; the next fillBuffer call handles any
     * refill.
     */
    public void advance() {
        bufferPos++;
    }

    public String consumeHexSequence() {
        fillBuffer();
        final int start = bufferPos;
        int pos = bufferPos;
        final int end = bufferEnd;
        while (pos < end) {
            final char c = charBuf[pos];
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
                pos++;
            else
                break;
        }
        bufferPos = pos;
        return cacheString(charBuf, stringCache, start, pos - start);
    }

    /**
     * chars must be sorted ascending, because Arrays.binarySearch gives undefined results on an
     * unsorted array.
     */
    public boolean currentIsOneOf(final char[] chars) {
        fillBuffer();
        return !isEmpty() && Arrays.binarySearch(chars, charBuf[bufferPos]) >= 0;
    }

    /**
     * Same sorted-array rule as currentIsOneOf; stops before the first char found in chars.
     */
    public String consumeToAnySorted(final char... chars) {
        fillBuffer();
        final int start = bufferPos;
        final int remaining = bufferEnd;
        final char[] val = charBuf;

        while (bufferPos < remaining) {
            if (Arrays.binarySearch(chars, val[bufferPos]) >= 0)
                break;
            bufferPos++;
        }

        return bufferPos > start ? cacheString(charBuf, stringCache, start, bufferPos - start) : "";
    }

    public boolean currentIsDigit() {
        if (isEmpty())
            return false;
        final char c = charBuf[bufferPos];
        return c >= '0' && c <= '9';
    }

    /**
     * Accepts ASCII letters and anything Character.isLetter accepts, so non-Latin letters are
     * included.
     */
    public String consumeLetterSequence() {
        fillBuffer();
        final int start = bufferPos;
        while (bufferPos < bufferEnd) {
            final char c = charBuf[bufferPos];
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || Character.isLetter(c))
                bufferPos++;
            else
                break;
        }
        return cacheString(charBuf, stringCache, start, bufferPos - start);
    }

    // refills the buffer from the reader once the position passes the refill threshold
    public final void fillBuffer() {
        final int offset;
        // With a full buffer refillThreshold is 24576, so no refill happens before that index;
        // after a short final read it equals the count read, e.g. 100, so a refill is tried once
        // those 100 chars are used up.
        if ((offset = this.bufferPos) < refillThreshold)
            return;

        try {
            // The reader sits at the start of the current buffer, so skipping bufferPos chars
            // brings it to the next unread char.
            reader.skip(offset);
            reader.mark(BUFFER_SIZE);
            final int read = reader.read(charBuf);
            // Returns the reader to the mark, leaving it at the start of the data just read for
            // the next refill.
            reader.reset();
            // At end of input the buffer is left as it was, so isAtEnd turns true once bufferPos
            // reaches bufferEnd.
            if (read != -1) {
                bufferEnd = read;
                // bufferOffset grows by the chars skipped, and the mark moves to the new buffer
                // start.
                bufferOffset += bufferPos;
                bufferPos = 0;
                markPos = 0;
                refillThreshold = read > REFILL_POINT ? REFILL_POINT : read;
            }
        } catch (IOException ioException) {
            throw new UncheckedIOException(ioException);
        }
    }

    private static final int REFILL_POINT = BUFFER_SIZE - BUFFER_MARGIN;


    public boolean isEmpty() {
        fillBuffer();
        return bufferPos >= bufferEnd;
    }

    public void rewindToMark() {
        bufferPos = markPos;
    }

    public final boolean isAtEnd() {
        return bufferPos >= bufferEnd;
    }

    /**
     * At end of input returns (char) -1 and still advances bufferPos, so unconsume can step back
     * over it.
     */
    public char consumeChar() {
        fillBuffer();
        final char c = isAtEnd() ? TokenEOF : charBuf[bufferPos];
        bufferPos++;
        return c;
    }

    /**
     * Compares after Character.toUpperCase on both sides, and fails when seq is longer than what
     * remains in the buffer even if the reader holds more.
     */
    public boolean matchesIgnoreCase(String seq) {
        fillBuffer();
        // doesn't handle scanning for surrogates
        final int scanLength = seq.length();
        if (scanLength > bufferEnd - bufferPos)
            return false;

        for (int offset = 0; offset < scanLength; offset++) {
            char upScan = Character.toUpperCase(seq.charAt(offset));
            char upTarget = Character.toUpperCase(charBuf[bufferPos + offset]);
            if (upScan != upTarget)
                return false;
        }
        return true;
    }

    public boolean currentIsLetter() {
        if (isEmpty())
            return false;
        final char c = charBuf[bufferPos];
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || Character.isLetter(c);
    }

    /**
     * Steps back one char without checks; after a refill bufferPos starts at 0, so only chars in
     * the current buffer can be stepped back over.
     */
    public void unconsume() {
        bufferPos--;
    }

    /**
     * Records the position for rewindToMark; a refill moves the window and resets markPos to 0.
     */
    public void mark() {
        markPos = bufferPos;
    }

    /**
     * Advances past seq only when it matches exactly at bufferPos; otherwise the position is
     * unchanged.
     */
    public boolean matchConsume(String seq) {
        fillBuffer();
        if (matches(seq)) {
            bufferPos += seq.length();
            return true;
        } else {
            return false;
        }
    }

    public boolean matchConsumeIgnoreCase(String seq) {
        if (matchesIgnoreCase(seq)) {
            bufferPos += seq.length();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Position in the whole input: chars dropped by earlier refills plus the index in the current
     * buffer.
     */
    public int absolutePos() {
        return bufferOffset + bufferPos;
    }

    /**
     * Returns what remains in the current buffer, not the rest of the reader; runs longer than 12
     * chars bypass the string cache.
     */
    public String consumeToEnd() {
        fillBuffer();
        final String data = cacheString(charBuf, stringCache, bufferPos, bufferEnd - bufferPos);
        bufferPos = bufferEnd;
        return data;
    }

    public boolean currentIs(char seek) {
        return !isEmpty() && charBuf[bufferPos] == seek;
    }

    /**
     * Consumes letters followed by ASCII digits, e.g. "h1" or "abc"; either run may be empty.
     */
    public String consumeLetterThenDigitSequence() {
        fillBuffer();
        int pos = bufferPos;
        while (pos < bufferEnd) {
            final char c = charBuf[pos];
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || Character.isLetter(c))
                pos++;
            else
                break;
        }
        while (pos < bufferEnd) {
            final char c = charBuf[pos];
            if (c >= '0' && c <= '9')
                pos++;
            else
                break;
        }

        final String seq = cacheString(charBuf, stringCache, bufferPos, pos - bufferPos);
        bufferPos = pos;
        return seq;
    }

    /**
     * For "Ab" it searches "ab" and "AB", so "aB" in the input is not found.
     */
    public boolean containsIgnoreCase(String seq) {
        // only finds consistent case.
        final String loScan = seq.toLowerCase(Locale.ENGLISH);
        final String hiScan = seq.toUpperCase(Locale.ENGLISH);
        return indexOf(loScan) > -1 || indexOf(hiScan) > -1;
    }

    public boolean matches(String seq) {
        fillBuffer();
        // doesn't handle scanning for surrogates
        final int scanLength = seq.length();
        if (scanLength > bufferEnd - bufferPos)
            return false;

        for (int offset = 0; offset < scanLength; offset++)
            if (seq.charAt(offset) != charBuf[bufferPos + offset])
                return false;
        return true;
    }

    public String toString() {
        return new String(charBuf, bufferPos, bufferEnd - bufferPos);
    }

    /**
     * Stops before the chars that end a run of plain text and returns "" when the current char is
     * already one of them.
     */
    public String consumeData() {
        // &, <, null
        fillBuffer();
        int pos = bufferPos;
        final int start = bufferPos;
        final int end = bufferEnd;
        final char[] queue = charBuf;
        while (pos < end) {
            final char c = queue[pos];
            if (c == '&' || c == '<' || c == '\0')
                break;
            pos++;
        }
        bufferPos = pos;
        return pos > start ? cacheString(charBuf, stringCache, start, pos - start) : "";
    }

    private static final char TokenEOF = (char) -1;

    /**
     * Looks at the current char without consuming it.
     */
    public char peek() {
        fillBuffer();
        return isAtEnd() ? TokenEOF : charBuf[bufferPos];
    }
}
