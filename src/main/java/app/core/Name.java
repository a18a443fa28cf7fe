/*
 * Holds a DNS domain name as text in its original case and in lower case. Label arrays and the
 * uncompressed wire encoding are derived lazily and cached in transient fields. Label arrays run
 * from the rightmost label to the leftmost, so index 0 is the top-level label, and joinLabels and
 * toWireBytes walk them backwards to restore left-to-right order. Equality and hashing use the
 * lowercase wire bytes, so names that differ only in case are equal. Names are built from text,
 * built from label arrays through concat and the append methods, or read from a DNS message by
 * following compression pointers in read and readCompressed.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Represents a domain name.
 */

public final class
Name implements CharSequence, Serializable, Comparable<Name> {

    /**
     * Wire length checks are only switched on after the static names below are built.
     */
    public static boolean checkWireLength;
    /**
     * The root domain.
     */
    public static final Name ROOT = new Name(".");
    private static final Name ADDR_IN = new Name("in-addr.arpa");
    private static final Name ADDR_IP6 = new Name("ip6.arpa");

    static {
        checkWireLength = true;
    }

    /**
     * Name with its original case.
     */
    public final String originalName;

    /**
     * Lower-case form of the name.
     */
    public final String normalizedName;

    /**
     * Original-case labels, rightmost first. For names built from text this stays null until
     * ensureLabels runs.
     */
    public transient Label[] labels;
    public transient Label[] lowerCaseLabels;
    public transient String firstLabel;
    /**
     * Cached lowercase wire encoding, filled by ensureWireBytes. getWireBytes hands out copies
     * only.
     */
    public transient byte[] wireBytes;
    /**
     * 0 means the hash is not computed yet. The root keeps 0.
     */
    public transient int hash;

    /**
     * Cached wire length of the name; label compression is not taken into account.
     */
    public int cachedWireLength = -1;

    /**
     * Expects labels ordered rightmost first. Each label is lowercased by splitting its lowercase
     * text again and keeping element 0. wireNameLength adds each label's length plus one, so com
     * and example give 4+8 = 12, which is the builder capacity for the 11-character text. The wire
     * length is validated only when lowerCase is true, and getPrefix passes false to skip that
     * check.
     */
    public Name(Label[] labels, boolean lowerCase) {
        this.labels = labels;
        this.lowerCaseLabels = new Label[labels.length];
        int wireNameLength = 0;
        for (int i = 0; i < labels.length; i++) {
            wireNameLength += labels[i].length() + 1;
            this.lowerCaseLabels[i] = splitLabels(labels[i].toString().toLowerCase(Locale.US))[0];
        }
        this.originalName = joinLabels(labels, wireNameLength);
        this.normalizedName = joinLabels(lowerCaseLabels, wireNameLength);
        if (lowerCase && checkWireLength) {
            validateWireLength();
        }
    }

    /**
     * Constructs <code>Name</code> from text.
     */
    public Name(String name, boolean isAscii) {
        if (name.isEmpty()) {
            // Empty text is treated as the root, so it takes the root's text ".".
            name = ROOT.originalName;
        } else {
            int nameLen = name.length();
            int i = nameLen - 1;
            // Drop a trailing dot
            if (nameLen >= 2 && name.charAt(i) == '.') {
                // Requiring at least 2 characters keeps a lone "." as the root, while
                // "example.com." becomes "example.com".
                name = name.subSequence(0, i).toString();
            }
            // Non-ASCII input is passed through TextCodecs.encode before it is lowercased, so both
            // stored forms hold the encoded text.
            if (!isAscii)
                name = TextCodecs.encode(name);
        }
        this.originalName = name;
        this.normalizedName = this.originalName.toLowerCase(Locale.US);
        // checkWireLength is false while ROOT and the other static names are built, so those names
        // skip validation.
        if (checkWireLength)
            validateWireLength();
    }

    /**
     * Constructs <code>Name</code> from text.
     */
    public Name(String name) {
        this(name, true);
    }

    /**
     * @param labelsSize Total length of the name, used as the initial capacity.
     */
    public static String joinLabels(Label[] byteLabels, int labelsSize) {
        // Walks from the leftmost label to the rightmost, then trims the final dot. [com, example]
        // builds "example.com." and returns "example.com".
        StringBuilder nfd = new StringBuilder(labelsSize);
        for (int i = byteLabels.length - 1; i >= 0; i--) {
            nfd.append(byteLabels[i]).append('.');
        }
        nfd.setLength(nfd.length() - 1);
        return nfd.toString();
    }

    /**
     * Label separators: U+002E (full stop), U+3002 (ideographic full stop), U+FF0E (fullwidth full stop),
     * U+FF61 (halfwidth ideographic full stop).
     */
    private final static String DOTS = "[.\u3002\uff0e\uff61]";

    public static Label[] splitLabels(final String cfd) {
        String[] labels = cfd.split(DOTS, 128);
        for (int i = 0; i < labels.length / 2; i++) {
            String t = labels[i];
            labels[i] = labels[labels.length - i - 1];
            labels[labels.length - i - 1] = t;
        }
        try {
            return Label.fromStrings(labels);
        } catch (Label.LabelException e) {
            // Errors from individual labels are rethrown as a parse error that names the whole
            // input text.
            throw new DnsException.ParseException(cfd, e.text);
        }
    }

    public static byte[] toWireBytes(Label[] byteLabels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        // Writes the leftmost label first, using each label's own writeTo output, so the bytes
        // follow the text order.
        for (int i = byteLabels.length - 1; i >= 0; i--) {
            byteLabels[i].writeTo(out);
        }
        out.write(0); // Root label
        return out.toByteArray();
    }

    /**
     * Constructs <code>Name</code> from CharSequence.
     */
    public static Name fromCharSequence(CharSequence name) {
        return fromUnicode(name.toString());
    }

    /**
     * Constructs <code>Name</code> from text that may need encoding.
     */
    public static Name fromUnicode(String name) {
        return new Name(name, false);
    }

    public static Name appendLabels(Label last, Label second, Name upper) {
        // ensureWireBytes also runs ensureLabels, so upper.labels is filled before it is copied.
        upper.ensureWireBytes();
        Label[] byteLabels = new Label[upper.labels.length + 2];
        System.arraycopy(upper.labels, 0, byteLabels, 0, upper.labels.length);
        // second lands just left of upper and last becomes the leftmost label. appendLabels(a, b,
        // example.com) gives a.b.example.com.
        byteLabels[upper.labels.length]     = second;
        byteLabels[upper.labels.length + 1] = last;
        return new Name(byteLabels, true);
    }

    public static Name appendLabel(Label top, Name upper) {
        upper.ensureLabels();
        Label[] byteLabels = new Label[upper.labels.length + 1];
        System.arraycopy(upper.labels, 0, byteLabels, 0, upper.labels.length);
        byteLabels[upper.labels.length] = top;
        return new Name(byteLabels, true);
    }

    public static Name concat(Name lower, Name upper) {
        lower.ensureLabels();
        upper.ensureLabels();
        Label[] byteLabels = new Label[lower.labels.length + upper.labels.length];
        System.arraycopy(upper.labels, 0, byteLabels, 0, upper.labels.length);
        System.arraycopy(lower.labels, 0, byteLabels, upper.labels.length, lower.labels.length);
        return new Name(byteLabels, true);
    }

    public int getWireLength() {
        if (cachedWireLength < 0) {
            // Adds one length byte before the first label and one terminating zero byte to the
            // text length. "example.com" has 11 characters and gives 13, which is 1+7+1+3+1. The
            // root is just the zero byte.
            cachedWireLength = isRoot() ? 1 : normalizedName.length() + 2;
        }
        return cachedWireLength;
    }

    public final void ensureWireBytes() {
        if (wireBytes != null) return;
        ensureLabels();
        wireBytes = toWireBytes(lowerCaseLabels);
    }

    @Override
    public char charAt(int index) {
        return normalizedName.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return normalizedName.subSequence(start, end);
    }

    @Override
    public int compareTo(Name o) {
        return normalizedName.compareTo(o.normalizedName);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof Name)) {
            return false;
        }
        Name o = (Name) other;
        ensureWireBytes();
        o.ensureWireBytes();
        return Arrays.equals(wireBytes, o.wireBytes);
    }

    public boolean isSubdomainOf(Name tail) {
        this.ensureLabels();
        tail.ensureLabels();
        // Compares from the top-level label downwards. a.example.com is a subdomain of
        // example.com, and any name is a subdomain of itself.
        if (lowerCaseLabels.length < tail.lowerCaseLabels.length) return false;
        for (int i = 0; i < tail.lowerCaseLabels.length; i++) {
            if (!lowerCaseLabels[i].equals(tail.lowerCaseLabels[i])) {
                return false;
            }
        }
        return true;
    }

    public final void ensureLabels() {
        if (lowerCaseLabels != null && labels != null) return;
        if (isRoot()) {
            // The root has no labels, so its wire bytes are only the zero byte.
            lowerCaseLabels = labels = new Label[0];
            return;
        }
        // Both arrays are filled together, so they always have the same length.
        lowerCaseLabels = splitLabels(normalizedName);
        labels = splitLabels(originalName);
    }

    public void writeTo(OutputStream o) throws IOException {
        ensureWireBytes();
        o.write(wireBytes);
    }

    @Override
    public int hashCode() {
        // The root never computes a hash and always returns 0.
        if (hash == 0 && !isRoot()) {
            ensureWireBytes();
            hash = Arrays.hashCode(wireBytes);
        }
        return hash;
    }

    public Name getPrefix(int count) {
        ensureLabels();
        if (count > lowerCaseLabels.length) {
            throw new IllegalArgumentException();
        } else if (count == lowerCaseLabels.length) {
            return this;
        } else if (count == 0) {
            return ROOT;
        }
        Label[] rant = Arrays.copyOfRange(labels, 0, count);
        return new Name(rant, false);
    }

    @Override
    public int length() {
        return normalizedName.length();
    }

    public int labelCount() {
        ensureLabels();
        return lowerCaseLabels.length;
    }

    public final void ensureFirstLabel() {
        if (firstLabel != null)
            return;
        String[] unlabeled = normalizedName.split(DOTS, 2);
        firstLabel = unlabeled[0];
        if (unlabeled.length > 1) {
            String remainder = unlabeled[1];
        }
    }

    public String getFirstLabel() {
        ensureFirstLabel();
        return firstLabel;
    }

    public final void validateWireLength() {
        ensureWireBytes();
        // 255 bytes is the DNS limit for a full name in wire form.
        if (wireBytes.length > 255)
            throw new DnsException.TooLongException(normalizedName, wireBytes);
    }

    /**
     * @return this Domain Name without the leftmost (first) label.
     */
    public Name parent() {
        // Drops the leftmost label. The root's parent is the root itself.
        return isRoot() ? ROOT : getPrefix(labelCount() - 1);
    }

    public byte[] getWireBytes() {
        ensureWireBytes();
        // Returns a clone so that callers cannot change the cached bytes that equals and hashCode
        // depend on.
        return wireBytes.clone();
    }

    public String getOriginalName() {
        return originalName;
    }

    @Override
    public String toString() {
        return normalizedName;
    }

    public boolean isRoot() {
        return this.normalizedName.isEmpty() || this.normalizedName.equals(".");
    }

    public Label getLabel(int index) {
        ensureLabels();
        // Index 0 is the lowercase top-level label.
        return lowerCaseLabels[index];
    }

    public static Name readCompressed(byte[] buffer, int offset, HashSet<Integer> offsets) {
        int len = buffer[offset] & 0xFF;
        // Compression pointer: the name continues at another offset
        if ((len & 0xC0) == 0xC0) {
            // The low 6 bits of the first byte and all of the next byte form a 14-bit offset. The
            // bytes 0xC0 0x0C point to offset 12.
            int nextOffset = (((len & 0x3F) << 8) + (buffer[offset + 1] & 0xFF));
            // Every offset already followed is recorded, so a pointer loop fails here instead of
            // recursing forever.
            if (offsets.contains(nextOffset)) {
                throw new IllegalStateException("Cyclic offsets detected.");
            }
            offsets.add(nextOffset);
            return readCompressed(buffer, nextOffset, offsets);
        }
        if (len == 0) {
            return ROOT;
        }
        // The next part of the name starts after the length byte and the len label bytes.
        int prefixLength = offset + 1 + len;
        String label = new String(buffer, offset + 1, len, StandardCharsets.US_ASCII);
        // The label just read becomes the leftmost label of whatever follows it.
        return Name.concat(new Name(label), Name.readCompressed(buffer, prefixLength, offsets));
    }

    public static Name read(DataInputStream dis, byte[] buffer) throws IOException {
        int nextOffset;
        int len = dis.readUnsignedByte();
        // Compression pointer: the name continues at an offset in the buffer
        if ((len & 0xC0) == 0xC0) {
            // A pointer ends the name inside the stream after two bytes, and the rest is read from
            // buffer. buffer must therefore hold the message those offsets refer to.
            nextOffset = (((len & 0x3F) << 8) + dis.readUnsignedByte());
            HashSet<Integer> offsets = new HashSet<>();
            // Seeding the set with the first target means a later pointer back to it is reported
            // as a cycle.
            offsets.add(nextOffset);
            return Name.readCompressed(buffer, nextOffset, offsets);
        }
        if (len == 0) {
            return Name.ROOT;
        }
        byte[] labelBytes = new byte[len];
        dis.readFully(labelBytes);
        String label = new String(labelBytes, StandardCharsets.US_ASCII);
        // Keeps reading labels from the stream until it meets a zero byte or a pointer.
        Name rest = read(dis, buffer);
        return Name.concat(new Name(label), rest);
    }

}
