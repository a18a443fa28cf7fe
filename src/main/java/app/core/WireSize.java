/*
 * Counts how many bytes varints and field tags take in protobuf encoding, at seven value bits per
 * byte.
 */
package app.core;

public final class WireSize {
    private WireSize() {
    }

    public static int tagSize(int fieldNumber) {
        // The low three bits of a tag hold the wire type. Example: field 16 gives 128, which needs
        // 2 bytes.
        return varint32Size(fieldNumber << 3);
    }

    public static int varint32Size(int value) {
        // A negative value has its top bit set, so it always takes 5 bytes.
        if ((value & (~0 << 7)) == 0) {
            return 1;
        }
        if ((value & (~0 << 14)) == 0) {
            return 2;
        }
        if ((value & (~0 << 21)) == 0) {
            return 3;
        }
        if ((value & (~0 << 28)) == 0) {
            return 4;
        }
        return 5;
    }

    public static int varint64Size(long value) {
        int size = 1;
        // Example: 300 needs 2 bytes, and a negative long takes 10.
        while ((value & (~0L << 7)) != 0L) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
