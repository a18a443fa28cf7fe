package app.core;

import com.google.android.exoplayer2.util.CodecSpecificDataUtil;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.ParsableByteArray;
import java.util.ArrayList;
import java.util.List;

/**
 * AVC configuration data.
 */
public final class AvcConfig {

  /**
   * Parses AVC configuration data.
   *
   * @param data A {@link ParsableByteArray}, whose read position points to the start of the
   *     configuration data to parse.
   * @return A parsed representation of the AVC configuration data.
   * @throws ParserException If an error occurred parsing the data.
   */
  public static AvcConfig parse(ParsableByteArray data) throws ParserException {
    // Truncated input surfaces as an index exception, which is rethrown below as a
    // ParserException.
    try {
      // Skips four header bytes that this parser does not use.
      data.skipBytes(4);
      // Low two bits hold the length field size minus one, giving 1, 2, 3 or 4 bytes; 0x03 gives
      // 4.
      int nalUnitLengthFieldLength = (data.readUnsignedByte() & 0x03) + 1;
      // A 3-byte length field is rejected.
      if (nalUnitLengthFieldLength == 3) {
        throw new IllegalStateException();
      }
      List<byte[]> initializationData = new ArrayList<>();
      // Only the low five bits count, so at most 31 sequence parameter sets are read.
      int numSequenceParameterSets = data.readUnsignedByte() & 0x1F;
      for (int i = 0; i < numSequenceParameterSets; i++) {
        initializationData.add(readNalUnitWithStartCodeFromLengthPrefixedNal(data));
      }
      // The full byte is used here, so up to 255 picture parameter sets are read.
      int numPictureParameterSets = data.readUnsignedByte();
      for (int i = 0; i < numPictureParameterSets; i++) {
        initializationData.add(readNalUnitWithStartCodeFromLengthPrefixedNal(data));
      }
      int width = -1;
      int height = -1;
      float pixelWidthHeightRatio = 1;
      // Width, height and ratio stay -1, -1 and 1 when no sequence parameter set is present; only
      // the first one is parsed.
      if (numSequenceParameterSets > 0) {
        byte[] sps = initializationData.get(0);
        com.google.android.exoplayer2.util.NalUnitUtil.SpsData spsInfo = com.google.android.exoplayer2.util.NalUnitUtil.parseSpsNalUnit(initializationData.get(0), nalUnitLengthFieldLength, sps.length);
        width = spsInfo.width;
        height = spsInfo.height;
        pixelWidthHeightRatio = spsInfo.pixelWidthHeightRatio;
      }
      return new AvcConfig(
          initializationData, nalUnitLengthFieldLength, width, height, pixelWidthHeightRatio);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw ParserException.createForMalformedContainer("Error parsing AVC config", e);
    }
  }

  /**
   * Reads a two-byte big-endian length, then that many bytes, and advances the position past them.
   * A length of 0x0012 copies 18 bytes.
   */
  public static byte[] readNalUnitWithStartCodeFromLengthPrefixedNal(ParsableByteArray data) {
    int length = data.readUnsignedShort();
    int offset = data.getPosition();
    data.skipBytes(length);
    return CodecSpecificDataUtil.buildNalUnit(data.getData(), offset, length);
  }

  /**
   * Byte sequences parsed from the sequence and picture parameter sets in the
   * configuration data.
   */
  public final List<byte[]> initializationData;

  /**
   * The length of the NAL unit length field in the bitstream's container, in bytes.
   */
  public final int nalUnitLengthFieldLength;

  /**
   * The width of the video in pixels, or -1 if unknown.
   */
  public final int width;

  /**
   * The height of the video in pixels, or -1 if unknown.
   */
  public final int height;

  /**
   * The pixel width to height ratio.
   */
  public final float pixelWidthHeightRatio;

  public AvcConfig(List<byte[]> initializationData, int nalUnitLengthFieldLength, int width,
      int height, float pixelWidthHeightRatio) {
    this.initializationData = initializationData;
    this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
    this.width = width;
    this.height = height;
    this.pixelWidthHeightRatio = pixelWidthHeightRatio;
  }

}
