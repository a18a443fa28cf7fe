/*
 * Turns an Ogg Vorbis stream into packets for a decoder. readHeaders passes packets to
 * parsePacket, which fills in the identification header and then the comment header, and builds a
 * VorbisSetup from the third packet; that ends header reading and produces the Format. After that,
 * preparePayload gives each audio packet's sample count and appends it as a granule, using
 * lastBlockSize and seenFirstAudioPacket, which reset and onSeekEnd restore.
 */
package com.google.android.exoplayer2.extractor.ogg;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.VorbisUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.ArrayList;

/** Extracts data from an Ogg encapsulation of a Vorbis bitstream. */
public final class VorbisReaderCopy extends StreamReader {

  /**
   * Set once all three headers are read; readHeaders stops when it is set, and preparePayload
   * needs it to find block sizes.
   */
  public VorbisSetup vorbisSetup;
  /**
   * Filled by the first two calls to parsePacket; null means that header has not arrived yet.
   */
  public VorbisUtil.VorbisIdHeader vorbisIdHeader;
  public VorbisUtil.CommentHeader vorbisCommentHeader;
  public int lastBlockSize;
  public boolean seenFirstAudioPacket;

  /**
   * Verifies if the packet is a vorbis identification header.
   *
   * @param headerData The header data to verify.
   * @return {@code true} on success; or {@code false} otherwise.
   */
  public static boolean isValidHeader(ParsableByteArray headerData) {
    try {
      // Only an identification header (type 1) passes, and a capture pattern mismatch gives false
      // instead of an exception.
      return VorbisUtil.verifyVorbisHeaderCapturePattern(1, headerData, true);
    } catch (ParserException e) {
      return false;
    }
  }

  @Override
  public void reset(boolean headerData) {
    super.reset(headerData);
    // Headers are dropped only on a full reset; block size tracking always restarts.
    if (headerData) {
      vorbisSetup = null;
      vorbisIdHeader = null;
      vorbisCommentHeader = null;
    }
    lastBlockSize = 0;
    seenFirstAudioPacket = false;
  }

  @Override
  public boolean readHeaders(ParsableByteArray scratch, long position, SetupData setupData)
      throws ParserException {
    // Returning false ends header reading once setup is known.
    if (vorbisSetup != null) {
      // We've already read the setup data, and don't need to read it again.
      return false;
    }

    VorbisSetup vorbisSetup = parsePacket(scratch);
    // Identification and comment packets return true so that reading goes on to the next packet.
    if (vorbisSetup == null) {
      return true;
    }

    // Stored before the format is built, so the next call returns false at once.
    this.vorbisSetup = vorbisSetup;
    VorbisUtil.VorbisIdHeader idHeader = vorbisSetup.identification;
    // The identification header bytes and the whole setup packet become the decoder's
    // initialization data, and the comment header is left out.
    ArrayList<byte[]> codecInitialisationData =
        new ArrayList<byte[]>();
    codecInitialisationData.add(idHeader.data);
    codecInitialisationData.add(vorbisSetup.data);
    // The nominal and maximum bitrates from the identification header become the average and peak
    // bitrates.
    setupData.format =
        new Format.Builder()
            .setSampleMimeType("audio/vorbis")
            .setAverageBitrate(idHeader.bitrateNominal)
            .setPeakBitrate(idHeader.bitrateMaximum)
            .setChannelCount(idHeader.channels)
            .setSampleRate(idHeader.sampleRate)
            .setInitializationData(codecInitialisationData)
            .build();
    return true;
  }

  @Override
  public void onSeekEnd(long headerData) {
    super.onSeekEnd(headerData);
    // A nonzero granule means the next packet does not count as the first, so its sample count is
    // not forced to 0.
    this.seenFirstAudioPacket = headerData != 0;
    // After a seek the previous block is taken to be a short one, blockSize0, or 0 if the
    // identification header has not been read.
    this.lastBlockSize = vorbisIdHeader != null ? vorbisIdHeader.blockSize0 : 0;
  }

  /**
   * Parses a vorbis packet. This method returns {@code null} if the first header packets have not
   * been read yet. If all headers have been read, this parses the vorbis packet and returns it.
   *
   * @param scratch The packet to parse.
   * @return The parsed packet, or {@code null} if the headers have not been read or may not have
   *     been parsed yet.
   * @throws ParserException If an exception occurs when parsing the header data.
   */
  public VorbisSetup parsePacket(ParsableByteArray scratch) throws ParserException {

    // Packets must arrive in stream order, identification first, then comment, then setup, and
    // each call consumes one packet.
    if (vorbisIdHeader == null) {
      vorbisIdHeader = VorbisUtil.readVorbisIdentificationHeader(scratch);
      return null;
    } else if (vorbisCommentHeader == null) {
      vorbisCommentHeader = VorbisUtil.readVorbisCommentHeader(scratch);
      return null;
    }

    // The whole packet is copied before readVorbisModes moves the read position.
    byte[] setupHeaderData = new byte[scratch.limit()];
    System.arraycopy(scratch.getData(), 0, setupHeaderData, 0, scratch.limit());
    // Reads the mode table, which needs the channel count from the identification header.
    VorbisUtil.Mode[] modes = VorbisUtil.readVorbisModes(scratch, vorbisIdHeader.channels);
    // Bit width of a mode number: 4 modes give iLog(3) = 2.
    int iLogModes = VorbisUtil.iLog(modes.length - 1);
    return new VorbisSetup(vorbisIdHeader, vorbisCommentHeader, setupHeaderData, modes, iLogModes);
  }

  @Override
  public long preparePayload(ParsableByteArray scratch) {
    byte[] data = scratch.getData();
    // Header packets have the low bit of the first byte set; -1 marks them as carrying no samples.
    if ((data[0] & 0x01) == 1) {
      return -1;
    }

    // Requires that readHeaders has already set vorbisSetup, because the block size lookup reads
    // its modes.
    int packetBlockSize = getBlockSize(scratch.getData()[0], vorbisSetup);
    // Samples completed by this packet, a quarter of the two block sizes. Example: 256 after 2048
    // gives 576. The first audio packet after a reset gives 0.
    int samplesInPreviousPacket = seenFirstAudioPacket ? (lastBlockSize + packetBlockSize) / 4 : 0;
    // The count goes into four bytes past the packet's limit, so the packet grows by 4.
    writeGranule(scratch, samplesInPreviousPacket);
    seenFirstAudioPacket = true;
    lastBlockSize = packetBlockSize;
    return samplesInPreviousPacket;
  }

  /** Return the block size (long or short) of a vorbis audio packet */
  public static int getBlockSize(byte packetByte, VorbisSetup vorbisSetup) {
    // The mode number sits just above the packet type bit, and its width is the setup's blockSize.
    int modeNumber = readBits(packetByte, vorbisSetup.blockSize, 1);
    // Example: with a 1-bit mode number, a first byte of 0x02 selects mode 1; if that mode's
    // blockFlag is set the long size blockSize1 is used, otherwise blockSize0.
    int currentBlockSize =
        !vorbisSetup.modes[modeNumber].blockFlag
            ? vorbisSetup.identification.blockSize0
            : vorbisSetup.identification.blockSize1;

    return currentBlockSize;
  }

  /**
   * Reads an int from a byte array.
   *
   * @param src The byte array.
   * @param nBits The number of bits from {@code src} to read.
   * @param pos The bit position to start reading from.
   * @return The integer formed by reading {@code nBits} bits at {@code pos} bits.
   */
  public static int readBits(byte src, int nBits, int pos) {
    // Example: src 0b00000110, nBits 2, pos 1 gives (6 >> 1) & 3 = 3.
    return (src >> pos) & (255 >>> (8 - nBits));
  }

  /**
   * The setup for a Vorbis stream.
   */
  public static final class VorbisSetup {

    public final VorbisUtil.VorbisIdHeader identification;
    /**
     * The complete setup packet as copied by parsePacket, later used as codec initialization data.
     */
    public final byte[] data;
    /**
     * Indexed by the mode number read from each audio packet's first byte.
     */
    public final VorbisUtil.Mode[] modes;
    /**
     * Holds the bit width of a mode number, as passed by parsePacket.
     */
    public final int blockSize;

    public VorbisSetup(VorbisUtil.VorbisIdHeader identification, VorbisUtil.CommentHeader comments, byte[] data,
        VorbisUtil.Mode[] modes, int blockSize) {
      this.identification = identification;
      this.data = data;
      this.modes = modes;
      this.blockSize = blockSize;
    }
  }

  /**
   * Writes the vorbis granule (number of samples in packet) into four bytes appended after the
   * current limit.
   *
   * @param scratch The byte array to write to.
   * @param granule The granule value to write.
   */
  public static void writeGranule(ParsableByteArray scratch, long granule) {

    // The backing array needs 4 spare bytes past the limit. Little-endian, low 32 bits only: 576
    // is written as 0x40, 0x02, 0x00, 0x00.
    scratch.setLimit(scratch.limit() + 4);
    scratch.getData()[scratch.limit() - 4] = (byte) (granule & 0xFF);
    scratch.getData()[scratch.limit() - 3] = (byte) ((granule >>> 8) & 0xFF);
    scratch.getData()[scratch.limit() - 2] = (byte) ((granule >>> 16) & 0xFF);
    scratch.getData()[scratch.limit() - 1] = (byte) ((granule >>> 24) & 0xFF);
  }
}
