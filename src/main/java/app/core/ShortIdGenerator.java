package app.core;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public class ShortIdGenerator {
    public static final byte VERSION_BITS = Byte.parseByte("01110000", 2);
    public static final byte LOW_NIBBLE_MASK = Byte.parseByte("00001111", 2);

    public String generateId() {
        // 17 bytes: the 16 UUID bytes, big-endian, and one slot for a copy of byte 0.
        final byte[] destBytes = uuidToBytes(UUID.randomUUID(), new byte[17]);

        destBytes[16] = destBytes[0]; // store a copy of the first byte in the extra array slot
        // Keep the low nibble of the first byte and replace its high nibble with the version bits.
        destBytes[0] = (byte) (LOW_NIBBLE_MASK & destBytes[0] | VERSION_BITS);

        // Example: a byte 0 of 0xA3 becomes 0x73, and 0xA3 stays in slot 16.
        return encodeBase64Url(destBytes);
    }

    public static byte[] uuidToBytes(UUID uuid, byte[] dest) {
        ByteBuffer bb = ByteBuffer.wrap(dest);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    public static String encodeBase64Url(byte[] destBytes) {
        byte[] encodedBytes = Base64.encode(destBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // 17 bytes encode to 23 characters. The first 22 hold 132 bits: all 16 bytes and the high
        // nibble of slot 16, which holds byte 0's replaced nibble.
        return new String(encodedBytes, Charset.defaultCharset()).substring(0, 22);
    }
}
