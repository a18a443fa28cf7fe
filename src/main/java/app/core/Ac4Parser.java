/*
 * Reads and writes the sync header that opens each AC-4 audio frame, and builds an ExoPlayer
 * Format for the stream. parseSyncHeader decodes the header bit by bit into a Header.
 * parseFrameLength runs it on a ByteBuffer without moving the buffer's position, and
 * readFrameLength repeats just the size arithmetic on raw bytes. writeSyncHeader emits the long
 * size form that both readers decode.
 */
package app.core;

import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Ac4Parser {
    /**
     * Samples per frame, indexed by the 4-bit frame-rate index; 48 kHz streams may use any of the
     * 14 entries, but 44.1 kHz streams use only index 13.
     */
    public static final int[] FRAME_SIZES = new int[]{2002, 2000, 1920, 1601, 1600, 1001, 1000, 960, 800, 800, 480, 400, 400, 2048};
    /**
     * When the first 16-bit value of a header equals this, both length readers add two bytes to
     * the frame length.
     */
    private static final int SYNCWORD_AC41 = 44097;

    public static final class Header {
        public final int bitrate;
        public final int channels;
        public final int frameLength;
        public final int sampleRate;

        /**
         * The first argument is not stored, and parseSyncHeader passes the samples per frame as
         * bitrate, e.g. 1920 at 48 kHz with frame-rate index 2.
         */
        public Header(int channels, int channels2, int sampleRate, int frameLength, int bitrate) {
            this.channels = channels2;
            this.sampleRate = sampleRate;
            this.frameLength = frameLength;
            this.bitrate = bitrate;
        }
    }

    // Returns the sample count read from the sync header.
    public static int parseFrameLength(ByteBuffer buffer) {
        byte[] headerBytes = new byte[16];
        // The position is restored after copying so the caller still reads the frame from its
        // start; with fewer than 16 remaining bytes, get throws BufferUnderflowException.
        int position = buffer.position();
        buffer.get(headerBytes);
        ((Buffer) buffer).position(position);
        return parseSyncHeader(new ParsableBitArray(headerBytes)).bitrate;
    }

    public static Format createAudioFormat(ParsableByteArray data, String trackId, String language, DrmInitData drmInitData) {
        // Bit 5 of the second byte picks the rate, so 0x20 gives 48000 and 0x00 gives 44100; two
        // bytes of data are consumed and the channel count is fixed at 2.
        data.skipBytes(1);
        return new Format.Builder()
                .setId(trackId)
                .setSampleMimeType("audio/ac4")
                .setChannelCount(2)
                .setSampleRate((data.readUnsignedByte() & 32) >> 5 == 1 ? 48000 : 44100)
                .setDrmInitData(drmInitData)
                .setLanguage(language)
                .build();
    }

    /**
     * Resets output to a seven-byte limit and fills it with two fixed bytes, then 255 and 255,
     * which read back as the 65535 escape, then totalLength as 24-bit big-endian with higher bits
     * dropped; e.g. 70000 writes 1, 17, 112 and readFrameLength returns 70007.
     */
    public static void writeSyncHeader(int totalLength, ParsableByteArray output) {
        output.reset(7);
        byte[] data = output.getData();
        // Read as one 16-bit value these two bytes give 44096, not SYNCWORD_AC41, so the readers
        // add no two-byte extra.
        data[0] = (byte) -84;
        data[1] = (byte) 64;
        data[2] = (byte) -1;
        data[3] = (byte) -1;
        data[4] = (byte) ((totalLength >> 16) & 255);
        data[5] = (byte) ((totalLength >> 8) & 255);
        data[6] = (byte) totalLength;
    }

    public static Header parseSyncHeader(ParsableBitArray bits) {
        int frameLength;
        int bitstreamVersion;
        int sampleRateIdx;
        int samplingFrequency;
        int frameRateIndex;
        int bitrateIndex = bits.readBits(16);
        int frameSize = bits.readBits(16);
        // A size of 65535 switches to a 24-bit size plus 7 header bytes; otherwise 4 are added, so
        // a size of 1000 gives 1004, or 1006 with SYNCWORD_AC41.
        if (frameSize == 65535) {
            frameSize = bits.readBits(24);
            frameLength = 7;
        } else {
            frameLength = 4;
        }
        frameLength += frameSize;
        if (bitrateIndex == SYNCWORD_AC41) {
            frameLength += 2;
        }
        bitstreamVersion = bits.readBits(2);
        if (bitstreamVersion == 3) {
            bitstreamVersion += readVarBits(bits, 2);
        }
        sampleRateIdx = bits.readBits(10);
        if (bits.readBit() && bits.readBits(3) > 0) {
            bits.skipBits(2);
        }
        samplingFrequency = bits.readBit() ? 48000 : 44100;
        frameRateIndex = bits.readBits(4);
        int channels = 0;
        int frameRateIndex2;
        int i;
        if (samplingFrequency == 44100 && frameRateIndex == 13) {
            channels = FRAME_SIZES[frameRateIndex];
        } else if (samplingFrequency == 48000 && frameRateIndex < FRAME_SIZES.length) {
            channels = FRAME_SIZES[frameRateIndex];
            // The sampleRateIdx remainder adds one sample for some indices: remainder 1 or 3 for
            // index 3 or 8, 2 for index 8 or 11, 4 for index 3, 8 or 11; e.g. index 3 (1601) with
            // sampleRateIdx 6 gives 1602.
            frameRateIndex2 = sampleRateIdx % 5;
            if (frameRateIndex2 == 1) {
                if (frameRateIndex == 3 || frameRateIndex == 8) {
                    channels++;
                }
            } else if (frameRateIndex2 != 2) {
                if (frameRateIndex2 != 3) {
                    i = frameRateIndex2 == 4 && (frameRateIndex == 3 || frameRateIndex == 8 || frameRateIndex == 11) ? 1 : 0;
                    if (i != 0) {
                        channels++;
                    }
                } else if (frameRateIndex == 3 || frameRateIndex == 8) {
                    channels++;
                }
            } else if (frameRateIndex == 8 || frameRateIndex == 11) {
                channels++;
            }
        }
        return new Header(bitstreamVersion, 2, samplingFrequency, frameLength, channels);
    }

    /**
     * While the bit after each nBits field is set, the running sum plus one is shifted left by
     * nBits; with nBits 2, reading 3, set, 1, clear gives ((3+1)<<2)+1 = 17.
     */
    public static int readVarBits(ParsableBitArray bits, int nBits) {
        int value = 0;
        while (true) {
            int value2 = value + bits.readBits(nBits);
            if (bits.readBit()) {
                value = (value2 + 1) << nBits;
            } else {
                return value2;
            }
        }
    }

    /**
     * Returns -1 below 7 bytes even when the short form needs only 4, and takes the sync word from
     * the caller; bytes 3 and 232 at positions 2 and 3 give 1000 + 4 = 1004.
     */
    public static int readFrameLength(byte[] data, int syncword) {
        int frameSize;
        if (data.length < 7) {
            return -1;
        }
        frameSize = ((data[2] & 255) << 8) | (data[3] & 255);
        int headerSize = 7;
        if (frameSize == 65535) {
            frameSize = (((data[4] & 255) << 16) | ((data[5] & 255) << 8)) | (data[6] & 255);
        } else {
            headerSize = 4;
        }
        frameSize += headerSize;
        if (syncword == SYNCWORD_AC41) {
            frameSize += 2;
        }
        return frameSize;
    }
}
