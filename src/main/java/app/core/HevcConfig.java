/*
 * Parses an HEVC decoder configuration record from a ParsableByteArray. It reads the NAL
 * length-field size, then walks the arrays of NAL units twice. The first pass adds up the output
 * size, and the second rewinds and copies each unit, prefixed with the start code, into one
 * buffer. The result holds that buffer as the only initialization entry, together with the
 * length-field size.
 */
package app.core;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.ParsableByteArray;
import java.util.Collections;
import java.util.List;

public final class HevcConfig {
    public final List<byte[]> initializationData;
    public final int nalUnitLengthFieldLength;

    public HevcConfig(List<byte[]> initializationData, int nalUnitLengthFieldLength) {
        this.initializationData = initializationData;
        this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
    }

    public static HevcConfig parse(ParsableByteArray data) throws ParserException {
        try {
            // Skips the fixed header bytes that come before the byte carrying the length size.
            data.skipBytes(21);
            int lengthSizeMinusOne = data.readUnsignedByte() & 3;
            int numberOfArrays = data.readUnsignedByte();
            int csdLength = 0;
            // Saved so the second pass can reread the same arrays.
            int csdStartPosition = data.getPosition();
            // First pass measures the total size, second pass copies each NAL unit behind a start code.
            for (int i = 0; i < numberOfArrays; i++) {
                // Skips each array's one-byte header.
                data.skipBytes(1);
                int numberOfNalUnits = data.readUnsignedShort();
                for (int j = 0; j < numberOfNalUnits; j++) {
                    int nalUnitLength = data.readUnsignedShort();
                    // Reserves 4 prefix bytes per unit; for example, units of 10 and 20 bytes need
                    // 14 + 24 = 38 bytes.
                    csdLength += nalUnitLength + 4;
                    data.skipBytes(nalUnitLength);
                }
            }
            data.setPosition(csdStartPosition);
            byte[] buffer = new byte[csdLength];
            int bufferPosition = 0;
            for (int i2 = 0; i2 < numberOfArrays; i2++) {
                data.skipBytes(1);
                int numberOfNalUnits2 = data.readUnsignedShort();
                for (int j2 = 0; j2 < numberOfNalUnits2; j2++) {
                    int nalUnitLength2 = data.readUnsignedShort();
                    byte[] bArr = NalUnitUtil.START_CODE;
                    System.arraycopy(bArr, 0, buffer, bufferPosition, bArr.length);
                    int bufferPosition2 = bufferPosition + bArr.length;
                    System.arraycopy(data.getData(), data.getPosition(), buffer, bufferPosition2, nalUnitLength2);
                    bufferPosition = bufferPosition2 + nalUnitLength2;
                    data.skipBytes(nalUnitLength2);
                }
            }
            // With no NAL units the initialization data is null, not an empty list.
            List<byte[]> initializationData = csdLength == 0 ? null : Collections.singletonList(buffer);
            return new HevcConfig(initializationData, lengthSizeMinusOne + 1);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw ParserException.createForMalformedContainer("Error parsing HEVC config", e);
        }
    }
}
