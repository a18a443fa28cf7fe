/*
 * Parses an H.265 elementary stream that arrives in chunks. consume sends every byte straight to
 * the track output, then scans for start codes and copies the bytes into per-type ChunkBuffers for
 * VPS, SPS, PPS, prefix SEI and suffix SEI. At each unit boundary, processParameterSets first
 * closes the previous unit: it emits the Format once all three parameter sets are complete and
 * feeds finished SEI units to seiReader. outputSlice then opens the new unit. PictureState turns
 * these boundaries into sample metadata. createTracks must run before consume, and seek clears the
 * buffered scan state.
 */
package app.core;

import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableNalUnitBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.extractor.ts.SeiReader;
import com.google.android.exoplayer2.extractor.ts.ElementaryStreamReader;
import com.google.android.exoplayer2.Format;

import java.util.Collections;

import org.checkerframework.checker.nullness.qual.EnsuresNonNull;
import org.checkerframework.checker.nullness.qual.RequiresNonNull;

/**
 * Facility for reading H.265 NAL units from an input and transforming them into each frame's unit of sample data in
 * {@link TrackOutput}.
 */
public final class HevcReader implements ElementaryStreamReader {

  /**
   * Receives every complete prefix and suffix SEI unit with its first five bytes skipped, stamped
   * with the current PES time.
   */
  public final SeiReader seiReader;

  /**
   * Scan state passed to every findNalUnit call and kept between consume calls. seek clears it.
   */
  public final boolean[] prefixFlags;
  public final ChunkBuffer vpsBuffer;
  public final ChunkBuffer spsBuffer;
  public final ChunkBuffer ppsBuffer;
  public final ChunkBuffer prefixSeiBuffer;
  public final ChunkBuffer suffixSeiBuffer;
  public final ParsableByteArray seiPayload;

  public String trackId;
  public TrackOutput output;
  
  public PictureState sampleReader;

  public boolean outputFormatSent;

  public long timestampUs;
  /**
   * Running total of bytes passed to consume since the last seek. It turns in-chunk offsets into
   * stream positions.
   */
  public long bytesConsumed;

  /**
   * @param seiReader The {@link SampleReader} that receives SEI payloads.
   */
  public HevcReader(SeiReader seiReader) {
    this.seiReader = seiReader;

    prefixFlags = new boolean[3];
    // The first argument is the unit type each buffer collects: in H.265, 32 is VPS, 33 SPS, 34
    // PPS, 39 prefix SEI and 40 suffix SEI.
    vpsBuffer = new ChunkBuffer(32, 128);
    spsBuffer = new ChunkBuffer(33, 128);
    ppsBuffer = new ChunkBuffer(34, 128);
    prefixSeiBuffer = new ChunkBuffer(39, 128);
    suffixSeiBuffer = new ChunkBuffer(40, 128);
    seiPayload = new ParsableByteArray();
  }

  @Override
  public void seek() {
    // outputFormatSent is not cleared here, so a seek never causes the format to be sent again.
    bytesConsumed = 0;
    NalUnitUtil.resetPrefixState(prefixFlags);
    vpsBuffer.reset();
    spsBuffer.reset();
    ppsBuffer.reset();
    prefixSeiBuffer.reset();
    suffixSeiBuffer.reset();
    // sampleReader exists only after createTracks, so a seek before that skips this step.
    if (sampleReader != null) {
      sampleReader.reset();
    }
  }

  @Override
  public void packetFinished() {
    // Do nothing.
  }

  @Override
  public void packetStarted(long pesTimeUs, int flags) {
    // Flags are ignored. The time applies to every unit that starts before the next call.
    timestampUs = pesTimeUs;
  }

  @Override
  public void createTracks(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) {
    // consume relies on output and sampleReader being set here. The SEI reader takes its tracks
    // from the same id generator after this one.
    idGenerator.generateNewId();
    trackId = idGenerator.getFormatId();
    output = extractorOutput.track(idGenerator.getTrackId(), 2);
    sampleReader = new PictureState(output);
    seiReader.createTracks(extractorOutput, idGenerator);
  }

  @EnsuresNonNull({"output", "sampleReader"})
  public final void prepareOutput() {
    // Only asserts that createTracks has run. castNonNull serves the nullness checker and changes
    // nothing at run time.
    Assertions.checkNotNull(output);
    Util.castNonNull(sampleReader);
  }

  @Override
  public void consume(ParsableByteArray data) {
    prepareOutput();
    // sampleData reads the bytes it is given, so bytesLeft drops to zero and this body runs once
    // per call. That is why offset, limit and the array are captured first.
    while (data.bytesLeft() > 0) {
      int offset = data.getPosition();
      int limit = data.limit();
      byte[] dataArray = data.getData();
      bytesConsumed += data.bytesLeft();
      output.sampleData(data, data.bytesLeft());

      while (offset < limit) {
        int nalUnitOffset = NalUnitUtil.findNalUnit(dataArray, offset, limit, prefixFlags);
        // No further start code was found, so the rest belongs to the current unit: it is buffered
        // and the call ends.
        if (nalUnitOffset == limit) {
          appendToBuffers(dataArray, offset, limit);
          return;
        }

        // We've seen the start of a NAL unit of the given type at nalUnitOffset. It ends at either
        // the start of the next NAL unit, or the end of the data.
        int nalUnitType = NalUnitUtil.getHevcNalUnitType(dataArray, nalUnitOffset);
        int lengthToNalUnit = nalUnitOffset - offset;
        if (lengthToNalUnit > 0) {
          appendToBuffers(dataArray, offset, nalUnitOffset);
        }

        int bytesWrittenPastPosition = limit - nalUnitOffset;
        // Stream position of the new unit's start. Example: after a 200-byte chunk, bytesConsumed
        // is 1000; a unit at index 50 leaves 150 bytes past it, giving position 850.
        long absolutePosition = bytesConsumed - bytesWrittenPastPosition;

        // A negative distance means the start code began before this chunk's offset. Those bytes
        // already reached the buffers, so their count is handed to each buffer's consume.
        int discardPaddingBytes = lengthToNalUnit < 0 ? -lengthToNalUnit : 0;
        // The old unit must be closed before the new one opens; otherwise the buffers and
        // PictureState would finish the old unit under the new type.
        processParameterSets(absolutePosition, bytesWrittenPastPosition, discardPaddingBytes,
            timestampUs);
        outputSlice(absolutePosition, bytesWrittenPastPosition, nalUnitType, timestampUs);

        offset = nalUnitOffset + 3; // Skip the start code, in case there are two back to back.
      }
    }
  }

  @RequiresNonNull("sampleReader")
  public final void outputSlice(long position, int offset, int nalUnitType, long sampleTimeUs) {

    sampleReader.startNalUnit(position, offset, nalUnitType, sampleTimeUs, outputFormatSent);

    // Parameter sets are only buffered until the format has been output.
    if (!outputFormatSent) {
      // Once the format is out, the parameter-set buffers are neither targeted nor written again,
      // so later VPS, SPS or PPS units change nothing.
      vpsBuffer.setTarget(nalUnitType);
      spsBuffer.setTarget(nalUnitType);
      ppsBuffer.setTarget(nalUnitType);
    }

    prefixSeiBuffer.setTarget(nalUnitType);
    suffixSeiBuffer.setTarget(nalUnitType);
  }

  @RequiresNonNull({"output", "sampleReader"})
  public final void processParameterSets(long position, int offset, int discardPaddingBytes,
      long sampleTimeUs) {

    // Runs while the previous unit is still current, so PictureState can finish a picture whose
    // end is now known.
    sampleReader.onSampleStart(position, offset, outputFormatSent);

    // Output the format once all parameter sets are complete.
    if (!outputFormatSent) {
      vpsBuffer.consume(discardPaddingBytes);
      spsBuffer.consume(discardPaddingBytes);
      ppsBuffer.consume(discardPaddingBytes);

      // Until all three sets are complete, no sample metadata is emitted either, because
      // outputPicture runs only once outputFormatSent is true.
      if (vpsBuffer.isFinished() && spsBuffer.isFinished() && ppsBuffer.isFinished()) {
        output.format(
            buildHevcFormat(trackId, vpsBuffer, spsBuffer, ppsBuffer));
        outputFormatSent = true;
      }
    }

    // Pass complete SEI NAL units to the SEI reader.
    if (prefixSeiBuffer.consume(discardPaddingBytes)) {
      // Emulation-prevention bytes are removed in place before the payload is read. The suffix
      // buffer repeats the same steps.
      int unescapedLength =
          NalUnitUtil.unescapeStream(prefixSeiBuffer.data, prefixSeiBuffer.length);
      seiPayload.reset(prefixSeiBuffer.data, unescapedLength);
      seiPayload.skipBytes(5); // Skip to the SEI payload
      seiReader.consume(sampleTimeUs, seiPayload);
    }
    if (suffixSeiBuffer.consume(discardPaddingBytes)) {
      int unescapedLength =
          NalUnitUtil.unescapeStream(suffixSeiBuffer.data, suffixSeiBuffer.length);
      seiPayload.reset(suffixSeiBuffer.data, unescapedLength);
      seiPayload.skipBytes(5); // Skip to the SEI payload
      seiReader.consume(sampleTimeUs, seiPayload);
    }
  }

  /** Handles incoming NAL units. */
  @RequiresNonNull("sampleReader")
  public final void appendToBuffers(byte[] data, int offset, int limit) {
    // PictureState sees the bytes first so it can read the first-slice flag of a slice unit.
    sampleReader.consumeSeiBytes(data, offset, limit);

    if (!outputFormatSent) {
      vpsBuffer.write(data, offset, limit);
      spsBuffer.write(data, offset, limit);
      ppsBuffer.write(data, offset, limit);
    }
    prefixSeiBuffer.write(data, offset, limit);
    suffixSeiBuffer.write(data, offset, limit);
  }

  /**
   * Builds a {@link Format} for the HEVC stream from its parameter sets.
   *
   * @param formatId An identifier for the track.
   * @param vpsData video parameter set data to be included in the format.
   * @param spsData sequence parameter set data to be included in the format.
   * @param ppsData Picture parameter set data to be included in the format.
   * @return A {@link Format} with the HEVC mime type, the picture size and the parameter sets.
   */
  public static Format buildHevcFormat(String formatId,
                                        ChunkBuffer vpsData, ChunkBuffer spsData, ChunkBuffer ppsData) {

    // Build codec-specific data.
    byte[] csd = new byte[vpsData.length + spsData.length + ppsData.length];
    System.arraycopy(vpsData.data, 0, csd, 0, vpsData.length);
    System.arraycopy(spsData.data, 0, csd, vpsData.length, spsData.length);
    System.arraycopy(ppsData.data, 0, csd, vpsData.length + spsData.length, ppsData.length);

    // Parse fields from the SPS NAL unit.
    ParsableNalUnitBitArray spsBitReader = new ParsableNalUnitBitArray(spsData.data, 0, spsData.length);
    spsBitReader.skipBits(44);
    // A 3-bit value from 0 to 7 that bounds the per-sub-layer loops below.
    int maxSubLayersMinus1 = spsBitReader.readBits(3);
    spsBitReader.skipBit();
    spsBitReader.skipBits(88);
    spsBitReader.skipBits(8);
    int toSkip = 0;
    // For each sub-layer, two presence flags add 89 or 8 bits, and the total is skipped at once.
    // Example: flag pairs (1,0) and (1,1) skip 89+89+8=186 bits.
    for (int i = 0; i < maxSubLayersMinus1; i++) {
      if (spsBitReader.readBit()) toSkip += 89;
      if (spsBitReader.readBit()) toSkip += 8;
    }
    spsBitReader.skipBits(toSkip);
    // Pads the flag pairs out to eight entries. With 2 extra sub-layers that is (8-2)*2=12 bits.
    if (maxSubLayersMinus1 > 0) spsBitReader.skipBits((8 - maxSubLayersMinus1) * 2);
    spsBitReader.readUnsignedExpGolombCodedInt();
    int chromaFormatIdc = spsBitReader.readUnsignedExpGolombCodedInt();
    if (chromaFormatIdc == 3) {
      spsBitReader.skipBit();
    }
    int picWidthInLumaSamples = spsBitReader.readUnsignedExpGolombCodedInt();
    int picHeightInLumaSamples = spsBitReader.readUnsignedExpGolombCodedInt();
    // Crops by the conformance window, scaled by chroma subsampling. Example: chromaFormatIdc 1
    // scales both axes by 2, so height 1088 with bottom offset 4 becomes 1080. Value 2 scales only
    // the width, and 0 or 3 scale neither.
    if (spsBitReader.readBit()) {
      int conformanceWindowLeftOffset = spsBitReader.readUnsignedExpGolombCodedInt();
      int conformanceWindowRightOffset = spsBitReader.readUnsignedExpGolombCodedInt();
      int conformanceWindowTopOffset = spsBitReader.readUnsignedExpGolombCodedInt();
      int conformanceWindowBottomOffset = spsBitReader.readUnsignedExpGolombCodedInt();
      int subWidthC = (chromaFormatIdc == 1 || chromaFormatIdc == 2) ? 2 : 1;
      int subHeightC = chromaFormatIdc == 1 ? 2 : 1;
      picWidthInLumaSamples -=
          (conformanceWindowLeftOffset + conformanceWindowRightOffset) * subWidthC;
      picHeightInLumaSamples -=
          (conformanceWindowTopOffset + conformanceWindowBottomOffset) * subHeightC;
    }
    spsBitReader.readUnsignedExpGolombCodedInt();
    spsBitReader.readUnsignedExpGolombCodedInt();
    int log2MaxPicOrderCntLsbMinus4 = spsBitReader.readUnsignedExpGolombCodedInt();
    // When the flag is set, every sub-layer is read; otherwise only the highest one is.
    int i = spsBitReader.readBit() ? 0 : maxSubLayersMinus1;
    for (; i <= maxSubLayersMinus1; i++) {
      spsBitReader.readUnsignedExpGolombCodedInt();
      spsBitReader.readUnsignedExpGolombCodedInt();
      spsBitReader.readUnsignedExpGolombCodedInt();
    }
    // Values that are not needed for the format.
    spsBitReader.readUnsignedExpGolombCodedInt();
    spsBitReader.readUnsignedExpGolombCodedInt();
    spsBitReader.readUnsignedExpGolombCodedInt();
    spsBitReader.readUnsignedExpGolombCodedInt();
    spsBitReader.readUnsignedExpGolombCodedInt();
    spsBitReader.readUnsignedExpGolombCodedInt();
    if (spsBitReader.readBit()) {
      if (spsBitReader.readBit()) {
        parseSubLayerHrd(spsBitReader);
      }
    }
    spsBitReader.skipBits(2);
    if (spsBitReader.readBit()) {
      spsBitReader.skipBits(8);
      spsBitReader.readUnsignedExpGolombCodedInt();
      spsBitReader.readUnsignedExpGolombCodedInt();
      spsBitReader.skipBit();
    }
    skipShortTermReferencePictureSets(spsBitReader);
    // Each entry is log2MaxPicOrderCntLsbMinus4+4 bits plus one flag, so a value of 4 skips 9 bits
    // per entry.
    if (spsBitReader.readBit()) {
      int numLongTermRefPicsSps = spsBitReader.readUnsignedExpGolombCodedInt();
      for (i = 0; i < numLongTermRefPicsSps; i++) {
        spsBitReader.skipBits(log2MaxPicOrderCntLsbMinus4 + 4 + 1);
      }
    }
    spsBitReader.skipBits(2);

    float pixelWidthHeightRatio = 1;
    // Because && stops early, the second flag is read only when the first is set.
    if (spsBitReader.readBit() && spsBitReader.readBit()) {
      int aspectRatioIdc = spsBitReader.readBits(8);
      if (aspectRatioIdc == 255) {
        // The sample aspect ratio is given explicitly.
        int sarWidth = spsBitReader.readBits(16);
        int sarHeight = spsBitReader.readBits(16);
        // A zero in either part leaves the ratio at 1 instead of producing zero or infinity.
        if (sarWidth != 0 && sarHeight != 0) {
          pixelWidthHeightRatio = (float) sarWidth / sarHeight;
        }
      } else if (aspectRatioIdc < NalUnitUtil.ASPECT_RATIO_TABLE.length) {
        pixelWidthHeightRatio = NalUnitUtil.ASPECT_RATIO_TABLE[aspectRatioIdc];
      } else {
        Log.w(
                "H265Reader", "Unexpected aspect_ratio_idc value: " + aspectRatioIdc);
      }
    }

    return new Format.Builder()
        .setId(formatId)
        .setSampleMimeType("video/hevc")
        .setWidth(picWidthInLumaSamples)
        .setHeight(picHeightInLumaSamples)
        .setPixelWidthHeightRatio(pixelWidthHeightRatio)
        .setInitializationData(Collections.singletonList(csd))
        .build();
  }

  public static void parseSubLayerHrd(ParsableNalUnitBitArray bitArray) {
    // Skips the scaling list data; it is not used for playback.
    for (int i = 0; i < 4; i++) {
      // The step is 3 only when i is 3, giving 6, 6, 6 and then 2 entries.
      for (int j = 0; j < 6; j += (i == 3 ? 3 : 1)) {
        if (!bitArray.readBit()) {
          bitArray.readUnsignedExpGolombCodedInt();
        } else {
          // The addition binds before the shift, giving 1<<(2i+4) capped at 64: 16 for i=0 and 64
          // for every later i.
          int cpbCntMinus1 = Math.min(64, 1 << (i << 1) + 4);
          if (i > 1) {
            bitArray.readSignedExpGolombCodedInt();
          }
          for (int k = 0; k < cpbCntMinus1; k++) {
            bitArray.readSignedExpGolombCodedInt();
          }
        }
      }
    }
  }

  public static void skipShortTermReferencePictureSets(ParsableNalUnitBitArray bitArray) {
    // Sets can refer to the one before them, so they must be walked in order rather than skipped
    // by length.
    int numShortTermRefPicSets = bitArray.readUnsignedExpGolombCodedInt();
    boolean interRefPicSetPrediction = false;
    int previousNumDeltaPocs = 0;
    for (int i = 0; i < numShortTermRefPicSets; i++) {
      // The first set never reads the prediction flag, so it is always explicit.
      if (i != 0) {
        interRefPicSetPrediction = bitArray.readBit();
      }
      if (interRefPicSetPrediction) {
        bitArray.skipBit();
        bitArray.readUnsignedExpGolombCodedInt();
        // A predicted set has previousNumDeltaPocs+1 flags, and each set flag is followed by one
        // more bit.
        for (int j = 0; j <= previousNumDeltaPocs; j++) {
          if (bitArray.readBit()) {
            bitArray.skipBit();
          }
        }
      } else {
        int numNegativePics = bitArray.readUnsignedExpGolombCodedInt();
        int numPositivePics = bitArray.readUnsignedExpGolombCodedInt();
        // Only explicit sets update the count that later predicted sets use.
        previousNumDeltaPocs = numNegativePics + numPositivePics;
        for (int j = 0; j < numNegativePics; j++) {
          bitArray.readUnsignedExpGolombCodedInt();
          bitArray.skipBit();
        }
        for (int j = 0; j < numPositivePics; j++) {
          bitArray.readUnsignedExpGolombCodedInt();
          bitArray.skipBit();
        }
      }
    }
  }

  /** Tracks NAL unit boundaries and outputs sample metadata for complete pictures. */
  public static final class PictureState {

    public final TrackOutput trackOutput;

    public boolean isVclNal;
    public boolean sawFirstSlice;
    public boolean isKeyframe;
    /**
     * Stream position where the current unit starts, set in startNalUnit. outputPicture measures
     * the sample size up to it.
     */
    public long currentSampleUs;

    public boolean isFirstOfPicture;
    public boolean sawNonSeiNal;
    public boolean isIrap;
    public long sampleTimeUs;
    public long outputTimeUs;
    /**
     * Stream position where the pending picture began.
     */
    public long previousSampleUs;

    public boolean inSei;
    /**
     * Bytes of the current slice unit seen so far, so the flag byte is still found when the unit
     * spans chunks.
     */
    public int payloadBytesRead;

    public PictureState(TrackOutput trackOutput) {
      this.trackOutput = trackOutput;
    }

    public static boolean isSliceOrSuffixSei(int nalUnitType) {
      // Types below 32 are slices and 40 is suffix SEI. In startNalUnit, these never end the
      // pending picture.
      return nalUnitType < 32 || nalUnitType == 40;
    }

    public static boolean isParameterSetOrPrefixSei(int nalUnitType) {
      // In H.265, 32 to 35 are VPS, SPS, PPS and the access unit delimiter, and 39 is prefix SEI.
      return (32 <= nalUnitType && nalUnitType <= 35)
          || nalUnitType == 39;
    }

    public void reset() {
      isVclNal = false;
      sawFirstSlice = false;
      sawNonSeiNal = false;
      inSei = false;
      isFirstOfPicture = false;
    }

    public void onSampleStart(long position, int offset, boolean outputFormatSent) {
      // The access unit was opened by a non-slice unit and its first slice has now closed, so only
      // the keyframe status is taken.
      if (isFirstOfPicture && sawFirstSlice) {
        isKeyframe = isIrap; // We've seen the start of the first slice in this access unit.
        isFirstOfPicture = false;
      } else if (sawNonSeiNal || sawFirstSlice) {
        if (outputFormatSent && inSei) {
          // Output the sample for the previous AU.
          int nalLength = (int) (position - currentSampleUs);
          outputPicture(offset + nalLength);
        }

        previousSampleUs = currentSampleUs;
        outputTimeUs = sampleTimeUs;
        isKeyframe = isIrap;
        inSei = true;
      }
    }

    public void startNalUnit(long position, int offset, int nalUnitType, long sampleTimeUs,
        boolean outputFormatSent) {
      this.sawFirstSlice = false;
      this.sawNonSeiNal = false;
      this.sampleTimeUs = sampleTimeUs;
      this.payloadBytesRead = 0;
      this.currentSampleUs = position;

      // Only a non-slice, non-suffix-SEI unit can end the pending picture here.
      if (!isSliceOrSuffixSei(nalUnitType)) {
        if (inSei && !isFirstOfPicture) {
          if (outputFormatSent) {
            // Output the sample for the previous AU that is currently in this buffer.
            outputPicture(offset);
          }
          inSei = false;
        }
        if (isParameterSetOrPrefixSei(nalUnitType)) {
          // Only the first such unit in a row counts as opening a new access unit.
          sawNonSeiNal = !isFirstOfPicture;
          isFirstOfPicture = true;
        }
      }
      // Types 16 to 21 are IRAP pictures and are treated as keyframes. Only IRAP types and types
      // up to 9 get the first-slice check.
      isIrap = nalUnitType >= 16 && nalUnitType <= 21;
      isVclNal = isIrap || nalUnitType <= 9;
    }

    public final void outputPicture(int offset) {
      // 1 is the keyframe flag passed to sampleMetadata.
      int flags = isKeyframe ? 1 : 0;
      // Both values are stream positions, so their difference is the picture's byte count. offset
      // counts the bytes already written after the picture's end.
      int size = (int) (currentSampleUs - previousSampleUs);
      trackOutput.sampleMetadata(outputTimeUs, flags, size, offset, null);
    }

    public void consumeSeiBytes(byte[] data, int offset, int toOffset) {
      if (isVclNal) {
        // Index of the third byte of the unit's data, shifted back by bytes read in earlier
        // chunks. Example: offset 0 with 1 byte already read points at index 1.
        int sliceSegmentFlagOffset = (offset + 2) - payloadBytesRead;
        if (sliceSegmentFlagOffset < toOffset) {
          sawFirstSlice = ((data[sliceSegmentFlagOffset] & 0x80) != 0);
          isVclNal = false;
        } else {
          // The flag byte is not in this chunk yet, so the bytes are counted and the check waits.
          payloadBytesRead += toOffset - offset;
        }
      }
    }
  }
}
