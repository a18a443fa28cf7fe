package app.core;

import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableNalUnitBitArray;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Static helpers for finding, unescaping and parsing H.264 and HEVC NAL units in Annex B byte
 * streams.
 */
public final class NalUnitUtil {

  /**
   * Four-byte start code 00 00 00 01, which is one zero byte followed by the three-byte form that
   * findNalUnit searches for.
   */
  public static final byte[] START_CODE = new byte[] {0, 0, 0, 1};

  /**
   * A holder for information about an SPS NAL unit.
   */
  public static final class SpsInfo {

    public final int profileIdc;
    public final int constraintsFlagsAndReservedZero2Bits;
    public final int levelIdc;
    public final int seqParameterSetId;
    /**
     * Width and height are in luma samples, after frame cropping has been applied.
     */
    public final int width;
    public final int height;
    /**
     * Stays 1 when the VUI carries no aspect ratio, or the ratio is unusable.
     */
    public final float pixelWidthHeightRatio;
    public final boolean separateColorPlaneFlag;
    public final boolean frameMbsOnlyFlag;
    public final int frameNumLength;
    public final int picOrderCountType;
    public final int picOrderCntLsbLength;
    public final boolean deltaPicOrderAlwaysZeroFlag;

    public SpsInfo(int profileIdc, int constraintsFlagsAndReservedZero2Bits, int levelIdc, int seqParameterSetId,
        int width, int height, float pixelWidthHeightRatio, boolean separateColorPlaneFlag, boolean frameMbsOnlyFlag,
        int frameNumLength, int picOrderCountType, int picOrderCntLsbLength, boolean deltaPicOrderAlwaysZeroFlag) {
      this.profileIdc = profileIdc;
      this.constraintsFlagsAndReservedZero2Bits = constraintsFlagsAndReservedZero2Bits;
      this.levelIdc = levelIdc;
      this.seqParameterSetId = seqParameterSetId;
      this.width = width;
      this.height = height;
      this.pixelWidthHeightRatio = pixelWidthHeightRatio;
      this.separateColorPlaneFlag = separateColorPlaneFlag;
      this.frameMbsOnlyFlag = frameMbsOnlyFlag;
      this.frameNumLength = frameNumLength;
      this.picOrderCountType = picOrderCountType;
      this.picOrderCntLsbLength = picOrderCntLsbLength;
      this.deltaPicOrderAlwaysZeroFlag = deltaPicOrderAlwaysZeroFlag;
    }
  }

  /**
   * Indexed by aspect_ratio_idc. Index 0 (unspecified) is treated as square pixels, and index 255
   * is handled separately as an explicit SAR.
   */
  public static final float[] ASPECT_RATIO_TABLE = new float[] {
    1f /* index 0 */, 1f /* index 1 */, 12f / 11f /* index 2 */,
    10f / 11f /* index 3 */, 16f / 11f /* index 4 */, 40f / 33f /* index 5 */,
    24f / 11f /* index 6 */, 20f / 11f /* index 7 */, 32f / 11f /* index 8 */,
    80f / 33f /* index 9 */, 18f / 11f /* index 10 */, 15f / 11f /* index 11 */,
    64f / 33f /* index 12 */, 160f / 99f /* index 13 */, 4f / 3f /* index 14 */,
    3f / 2f /* index 15 */, 2f /* index 16 */
  };

  public static final Object LOCK = new Object();

  /**
   * Shared scratch space guarded by LOCK. It doubles when full and never shrinks.
   */
  public static int[] emulationPreventionPositions = new int[10];

  /**
   * Returns the type of the HEVC NAL unit that starts at {@code offset} in {@code data}.
   */
  public static int getHevcNalUnitType(byte[] data, int offset) {
    // Assumes offset points at a three-byte start code, so the header is at offset + 3. The HEVC
    // type is bits 1 to 6, e.g. 0x40 gives 32.
    return (data[offset + 3] & 0x7E) >> 1;
  }

  /**
   * Returns the type of the H.264 NAL unit that starts at {@code offset} in {@code data}.
   */
  public static int getH264NalUnitType(byte[] data, int offset) {
    // The H.264 type is the low five bits of the byte after a three-byte start code, e.g. 0x67
    // gives 7.
    return data[offset + 3] & 0x1F;
  }

  /**
   * Removes the emulation prevention bytes (the 0x03 of each 00 00 03 sequence) from {@code data}.
   * The removal is done in-place.
   *
   * @param data A buffer containing the escaped data.
   * @param limit The limit (exclusive) of the data.
   * @return The length of the data after unescaping.
   */
  public static int unescapeStream(byte[] data, int limit) {
    // Synchronized because emulationPreventionPositions is static and shared across all callers.
    synchronized (LOCK) {
      int position = 0;
      int emulationCount = 0;
      while (position < limit) {
        position = findEmulationPrevention(data, position, limit);
        if (position < limit) {
          // Add the next position that contains an emulation prevention.
          if (emulationPreventionPositions.length <= emulationCount) {
            emulationPreventionPositions =
                Arrays.copyOf(
                    emulationPreventionPositions, emulationPreventionPositions.length * 2);
          }
          // Records every 00 00 03 position first, so the compaction pass below can shift the data
          // left in one sweep.
          emulationPreventionPositions[emulationCount++] = position;
          // Skip this emulation prevention.
          position += 3;
        }
      }

      // Each recorded sequence drops exactly one byte, e.g. limit 10 with two sequences gives 8.
      int unescapedLength = limit - emulationCount;
      int sourceIndex = 0;
      int destinationIndex = 0;
      for (int i = 0; i < emulationCount; i++) {
        int nextPosition = emulationPreventionPositions[i];
        int copyLength = nextPosition - sourceIndex;
        System.arraycopy(data, sourceIndex, data, destinationIndex, copyLength);
        destinationIndex += copyLength;
        // The two zero bytes are written back and the 03 is dropped.
        data[destinationIndex++] = 0;
        data[destinationIndex++] = 0;
        sourceIndex = nextPosition + 3;
      }
      // Copies the tail after the last sequence, or the whole range if none was found.
      System.arraycopy(data, sourceIndex, data, destinationIndex,
          unescapedLength - destinationIndex);
      return unescapedLength;
    }
  }

  /**
   * Expects an array with at least three elements, the same one passed to findNalUnit.
   */
  public static void resetPrefixState(boolean[] prefixFlags) {
    prefixFlags[0] = false;
    prefixFlags[1] = false;
    prefixFlags[2] = false;
  }

  /**
   * Returns whether the NAL unit whose header starts with the given byte is an SEI message.
   *
   * @param mimeType The sample mime type.
   * @param nalUnitHeaderFirstByte The first byte of the NAL unit header.
   * @return Whether the NAL unit is an SEI message.
   */
  public static boolean isSeiNalUnit(String mimeType, byte nalUnitHeaderFirstByte) {
    // H.264 SEI is type 6 and HEVC prefix SEI is type 39. Any other mime type always returns
    // false.
    return ("video/avc".equals(mimeType) && (nalUnitHeaderFirstByte & 0x1F) == 6)
        || ("video/hevc".equals(mimeType) && ((nalUnitHeaderFirstByte & 0x7E) >> 1) == 39);
  }

  /**
   * Finds the first NAL unit start code in {@code data}.
   *
   * @param data      The data to search.
   * @param startOffset The start offset (inclusive) in the data.
   * @param endOffset The end offset (exclusive) in the data.
   * @param prefixFlags A three-element array that tracks a start code split across calls. It is
   *     read at the start of the search and updated before returning {@code endOffset}.
   * @return The offset of the NAL unit start code, or {@code endOffset} if none was found.
   */
  public static int findNalUnit(byte[] data, int startOffset, int endOffset, boolean[] prefixFlags) {
    int length = endOffset - startOffset;

    // A negative range fails the check, and an empty range returns at once without touching
    // prefixFlags.
    Assertions.checkState(length >= 0);
    if (length == 0) {
      return endOffset;
    }

    // A start code split across calls is reported relative to this buffer, so the result can lie
    // before startOffset, by up to 3 bytes.
    if (prefixFlags[0]) {
      resetPrefixState(prefixFlags);
      return startOffset - 3;
    } else if (length > 1 && prefixFlags[1] && data[startOffset] == 1) {
      resetPrefixState(prefixFlags);
      return startOffset - 2;
    } else if (length > 2
        && prefixFlags[2]
        && data[startOffset] == 0
        && data[startOffset + 1] == 1) {
      resetPrefixState(prefixFlags);
      return startOffset - 1;
    }

    // The last byte is never checked here. A start code ending at endOffset - 1 is recorded in
    // prefixFlags[0] and reported on the next call.
    int limit = endOffset - 1;
    // Steps by 3 because a byte above 1 cannot be inside any 00 00 01. A 0 or 1 byte steps back so
    // the net advance is just one byte.
    for (int i = startOffset + 2; i < limit; i += 3) {
      if ((data[i] & 0xFE) == 0) {
        if (data[i - 2] == 0 && data[i - 1] == 0 && data[i] == 1) {
          resetPrefixState(prefixFlags);
          return i - 2;
        }
        // The byte at i may belong to a start code beginning just after it; step back.
        i -= 2;
      }
    }

    // Flag 0 means the data so far ends with 00 00 01, flag 1 with 00 00, and flag 2 with 00.
    // Short buffers combine with the flags from the previous call.
    prefixFlags[0] =
        length > 2
            ? (data[endOffset - 3] == 0 && data[endOffset - 2] == 0 && data[endOffset - 1] == 1)
            : length == 2 ? (prefixFlags[2] && data[endOffset - 2] == 0 && data[endOffset - 1] == 1)
            : // length == 1
              (prefixFlags[1] && data[endOffset - 1] == 1);
    prefixFlags[1] =
        length > 1 ? data[endOffset - 2] == 0 && data[endOffset - 1] == 0
            : prefixFlags[2] && data[endOffset - 1] == 0;
    prefixFlags[2] = data[endOffset - 1] == 0;

    return endOffset;
  }

  /**
   * Once nextScale reaches 0, the rest of the list repeats lastScale and no more bits are read.
   * Scales wrap into 0..255, e.g. 8 + (-10) + 256 = 254.
   */
  public static void skipScalingList(ParsableNalUnitBitArray bitArray, int size) {
    int lastScale = 8;
    int nextScale = 8;
    for (int i = 0; i < size; i++) {
      if (nextScale != 0) {
        int deltaScale = bitArray.readSignedExpGolombCodedInt();
        nextScale = (lastScale + deltaScale + 256) % 256;
      }
      lastScale = nextScale == 0 ? lastScale : nextScale;
    }
  }

  /**
   * Returns the index of the first emulation prevention sequence (0x00 0x00 0x03) in {@code data}
   * at or after {@code offset}, or {@code limit} if there is none.
   *
   * @param data The data to search.
   * @param offset The start offset (inclusive) in the data.
   * @param limit The limit offset (exclusive) in the data.
   * @return The index of the emulation prevention sequence, or {@code limit}.
   */
  public static int findEmulationPrevention(byte[] data, int offset, int limit) {
    // Stops at limit - 2 so that i + 2 stays in range. Fewer than three bytes always returns
    // limit.
    for (int i = offset; i < limit - 2; i++) {
      if (data[i] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x03) {
        return i;
      }
    }
    return limit;
  }

  /**
   * The offset points at the NAL unit header byte, not at a start code.
   */
  public static SpsInfo parseSpsInfo(byte[] sampleData, int offset, int limit) {
    ParsableNalUnitBitArray data = new ParsableNalUnitBitArray(sampleData, offset, limit);
    data.skipBits(8); // NAL unit header
    int profileIdc = data.readBits(8);
    int constraintsFlagsAndReservedZero2Bits = data.readBits(8);
    int levelIdc = data.readBits(8);
    int seqParameterSetId = data.readUnsignedExpGolombCodedInt();

    int cropUnitX = 1;
    int chromaFormatIdc;
    boolean separateColorPlaneFlag;
    // Only these profiles carry chroma_format_idc and scaling lists. All others are taken as 4:2:0
    // (chroma_format_idc 1).
    if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
        || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128 || profileIdc == 138) {
      chromaFormatIdc = data.readUnsignedExpGolombCodedInt();
      separateColorPlaneFlag = chromaFormatIdc == 3 ? data.readBit() : false;
      data.readUnsignedExpGolombCodedInt(); // bit_depth_luma_minus8
      data.readUnsignedExpGolombCodedInt(); // bit_depth_chroma_minus8
      data.skipBit(); // qpprime_y_zero_transform_bypass_flag
      if (data.readBit()) { // seq_scaling_matrix_present_flag
        // 4:4:4 has 12 lists and other formats have 8. The first six are 4x4 lists (16 entries),
        // the rest 8x8 lists (64 entries).
        int scalingListCount = chromaFormatIdc != 3 ? 8 : 12;
        for (int i = 0; i < scalingListCount; i++) {
          if (data.readBit()) { // seq_scaling_list_present_flag[i]
            skipScalingList(data, i < 6 ? 16 : 64);
          }
        }
      }
    } else {
      chromaFormatIdc = 1;
      separateColorPlaneFlag = false;
    }

    // Coded as log2 minus 4, e.g. 0 means frame_num is 4 bits long.
    int frameNumLength = data.readUnsignedExpGolombCodedInt() + 4;
    int picOrderCntType = data.readUnsignedExpGolombCodedInt();
    int picOrderCntLsbLength;
    boolean deltaPicOrderAlwaysZeroFlag;
    if (picOrderCntType == 0) {
      picOrderCntLsbLength = data.readUnsignedExpGolombCodedInt() + 4;
      deltaPicOrderAlwaysZeroFlag = false;
    } else if (picOrderCntType == 1) {
      deltaPicOrderAlwaysZeroFlag = data.readBit();
      data.readSignedExpGolombCodedInt();
      data.readSignedExpGolombCodedInt();
      // Each entry in this cycle must be read to keep the reader aligned for the fields that
      // follow.
      long numRefFramesInPicOrderCntCycle = data.readUnsignedExpGolombCodedInt();
      for (int i = 0; i < numRefFramesInPicOrderCntCycle; i++) {
        data.readUnsignedExpGolombCodedInt();
      }
      picOrderCntLsbLength = 0;
    } else {
      picOrderCntLsbLength = 0;
      deltaPicOrderAlwaysZeroFlag = false;
    }

    data.readUnsignedExpGolombCodedInt(); // max_num_ref_frames
    data.skipBit(); // gaps_in_frame_num_value_allowed_flag
    int picWidthInMbs = data.readUnsignedExpGolombCodedInt() + 1;
    int picHeightInMapUnits = data.readUnsignedExpGolombCodedInt() + 1;
    int frameMbsOnlyFlag = data.readBit() ? 1 : 0;
    // Without frame_mbs_only, map units are field pairs, so the height doubles. E.g. 1920x1080 is
    // coded as 120 by 68 macroblocks (1920x1088), then cropped by 4 units of 2 rows.
    int frameHeightInMbs = (2 - frameMbsOnlyFlag) * picHeightInMapUnits;
    if (frameMbsOnlyFlag == 0) {
      data.skipBit(); // mb_adaptive_frame_field_flag
    }
    data.skipBit(); // direct_8x8_inference_flag
    int frameWidth = picWidthInMbs * 16;
    int frameHeight = frameHeightInMbs * 16;

    if (data.readBit()) { // frame_cropping_flag
      int frameCropLeftOffset = data.readUnsignedExpGolombCodedInt();
      int frameCropRightOffset = data.readUnsignedExpGolombCodedInt();
      int frameCropTopOffset = data.readUnsignedExpGolombCodedInt();
      int frameCropBottomOffset = data.readUnsignedExpGolombCodedInt();
      int cropUnitY;
      // Monochrome keeps cropUnitX at 1.
      if (chromaFormatIdc == 0) {
        cropUnitY = 2 - frameMbsOnlyFlag;
      } else {
        cropUnitX = chromaFormatIdc == 3 ? 1 : 2;
        int subHeightC = chromaFormatIdc == 1 ? 2 : 1;
        cropUnitY = (2 - frameMbsOnlyFlag) * subHeightC;
      }
      frameWidth -= (frameCropLeftOffset + frameCropRightOffset) * cropUnitX;
      frameHeight -= (frameCropTopOffset + frameCropBottomOffset) * cropUnitY;
    }

    float pixelWidthHeightRatio = 1;
    // vui_parameters_present_flag, then aspect_ratio_info_present_flag
    if (data.readBit() && data.readBit()) {
      int aspectRatioIdc = data.readBits(8);
      if (aspectRatioIdc == 255) { // Extended SAR
        int sarWidth = data.readBits(16);
        int sarHeight = data.readBits(16);
        // A zero SAR component leaves the ratio at 1.
        if (sarWidth != 0 && sarHeight != 0) {
          pixelWidthHeightRatio = (float) sarWidth / sarHeight;
        }
      } else {
        if (aspectRatioIdc < ASPECT_RATIO_TABLE.length) {
          pixelWidthHeightRatio = ASPECT_RATIO_TABLE[aspectRatioIdc];
        } else {
          Log.w("NalUnitUtil", "Unexpected aspect_ratio_idc value: " + aspectRatioIdc);
        }
      }
    }
    return new SpsInfo(profileIdc, constraintsFlagsAndReservedZero2Bits, levelIdc, seqParameterSetId, frameWidth,
        frameHeight, pixelWidthHeightRatio, separateColorPlaneFlag, frameMbsOnlyFlag != 0, frameNumLength,
        picOrderCntType, picOrderCntLsbLength, deltaPicOrderAlwaysZeroFlag);
  }

  /**
   * Holds the two values and the flag read by parsePrefixFields.
   */
  public static final class ParsedHeaderPair {
    public final int firstValue;
    public final int secondValue;
    public final boolean flag;

    public ParsedHeaderPair(int firstValue, int secondValue, boolean flag) {
      this.firstValue = firstValue;
      this.secondValue = secondValue;
      this.flag = flag;
    }
  }

  /**
   * Moves the data from the first start code followed by an SPS NAL unit to the start of the
   * buffer, or clears the buffer if there is no such start code before its position.
   */
  public static void trimToSpsPrefix(ByteBuffer byteBuffer) {
    // The buffer is in write mode, so position marks the end of the data.
    final int limit = byteBuffer.position();

    int offset = 0;
    int potentialStartCodePosition = 0;
    // Keeps offset + 1 in range for the header byte read below.
    while (offset + 1 < limit) {
      int value = byteBuffer.get(offset) & 0xFF;
      // Matches three or more zero bytes followed by 01 and an SPS header (type 7). The copy
      // starts three bytes back, at the last three zeros.
      if (potentialStartCodePosition == 3) {
        if (value == 1 && (byteBuffer.get(offset + 1) & 0x1F) == 7) {
          ByteBuffer offsetDuplicate = byteBuffer.duplicate();
          offsetDuplicate.position(offset - 3);
          offsetDuplicate.limit(limit);
          byteBuffer.position(0);
          // Leaves position at the end of the moved data, with the buffer still in write mode.
          byteBuffer.put(offsetDuplicate);
          return;
        }
      } else if (value == 0) {
        potentialStartCodePosition++;
      }
      if (value != 0) {
        potentialStartCodePosition = 0;
      }
      offset++;
    }

    // No SPS start code found, so all the data is discarded.
    byteBuffer.clear();
  }

  /**
   * Reads two unsigned Exp-Golomb values after the header byte, skips one bit, then reads one
   * flag.
   */
  public static ParsedHeaderPair parsePrefixFields(byte[] data, int dataOffset, int dataLimit) {
    ParsableNalUnitBitArray bitReader = new ParsableNalUnitBitArray(data, dataOffset, dataLimit);
    bitReader.skipBits(8); // NAL unit header
    int first = bitReader.readUnsignedExpGolombCodedInt();
    int second = bitReader.readUnsignedExpGolombCodedInt();
    bitReader.skipBit();
    boolean flag = bitReader.readBit();
    return new ParsedHeaderPair(first, second, flag);
  }

}
