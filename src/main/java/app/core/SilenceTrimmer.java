/*
 * Removes long stretches of silence from 16-bit PCM audio, keeping a short tail of each.
 * queueInput drives a three-state machine. State 0 passes audio through up to its last loud frame.
 * State 1 collects silence into mainBuffer and releases all of it if sound returns before the
 * buffer fills. State 2 drops further silence while tailBuffer keeps the latest bytes, which are
 * written once sound resumes. A flush while active must size both buffers before input is queued,
 * and processedFrames counts the frames removed.
 */
package app.core;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;
import java.nio.ByteBuffer;

public final class SilenceTrimmer extends BaseAudioProcessor {

    /**
     * Default silence length of 150 ms at which a gap stops being passed through whole; it sizes
     * mainBuffer.
     */
    public static final long DEFAULT_MAX_SILENCE_DURATION_US = 150000L;
    /**
     * Default 20 ms of silence that is kept where a gap is trimmed; it sizes tailBuffer.
     */
    public static final long DEFAULT_MIN_TAIL_DURATION_US = 20000L;
    /**
     * A sample counts as loud only when its magnitude exceeds this level.
     */
    public static final short SILENCE_THRESHOLD_LEVEL = 1024;
    private static final byte OUTPUTTING_TAIL_STATE = 2;
    private static final byte SKIPPING_SILENCE_STATE = 0;
    private static final byte TRIMMING_STATE = 1;

    public final long maxDurationUs;
    public final long minDurationUs;
    public final short silenceThreshold;

    /**
     * Bytes of silence currently held at the start of mainBuffer during state 1.
     */
    public int bufferPosition;
    public byte[] mainBuffer;
    public byte[] tailBuffer;

    public int state;
    public int frameSize;
    public boolean active;
    /**
     * Tail length in bytes, always a whole number of frames.
     */
    public int tailSize;
    /**
     * Frames removed since the last flush; for example, a full 6615-frame mainBuffer with an
     * 882-frame tail adds 5733.
     */
    public long processedFrames;
    /**
     * Set by any non-empty output and cleared only by onFlush, so it records whether anything was
     * output since the last flush.
     */
    public boolean hasPendingOutput;

    public SilenceTrimmer() {
        this(DEFAULT_MAX_SILENCE_DURATION_US, DEFAULT_MIN_TAIL_DURATION_US, SILENCE_THRESHOLD_LEVEL);
    }

    public SilenceTrimmer(long maxDurationUs, long minDurationUs, short silenceThreshold) {
        // The tail must fit inside mainBuffer, because it is copied out of that buffer's end.
        Assertions.checkArgument(minDurationUs <= maxDurationUs);

        this.maxDurationUs = maxDurationUs;
        this.minDurationUs = minDurationUs;
        this.silenceThreshold = silenceThreshold;

        byte[] empty = Util.EMPTY_BYTE_ARRAY;
        this.mainBuffer = empty;
        this.tailBuffer = empty;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onReset() {
        active = false;
        tailSize = 0;
        byte[] empty = Util.EMPTY_BYTE_ARRAY;
        mainBuffer = empty;
        tailBuffer = empty;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat audioFormat) throws AudioProcessor.UnhandledAudioFormatException {
        // Only 16-bit PCM (encoding 2) is supported.
        if (audioFormat.encoding != 2) {
            throw new AudioProcessor.UnhandledAudioFormatException(audioFormat);
        }
        return active ? audioFormat : AudioProcessor.AudioFormat.NOT_SET;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        // Each step may replace the output buffer, so the loop pauses while earlier output is
        // unread and resumes on the next call.
        while (inputBuffer.hasRemaining() && !isEnded() && !hasPendingOutput()) {
            switch (state) {
                case SKIPPING_SILENCE_STATE:
                    trimTrailingSilence(inputBuffer);
                    break;
                case TRIMMING_STATE:
                    bufferAudio(inputBuffer);
                    break;
                case OUTPUTTING_TAIL_STATE:
                    drainTailBuffer(inputBuffer);
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    @Override
    public void onFlush() {
        // Buffers are sized only while active, so setActive(true) must come before the flush that
        // starts processing.
        if (active) {
            frameSize = inputAudioFormat.channelCount * 2;
            // Example: 150000 us at 44100 Hz is 6615 frames, or 26460 bytes in stereo; the array
            // is reallocated only when this length changes.
            int mainBufferLength = usToFrames(maxDurationUs) * frameSize;
            if (mainBuffer.length != mainBufferLength) mainBuffer = new byte[mainBufferLength];
            // At 44100 Hz, 20000 us gives 882 frames, or 3528 stereo bytes.
            tailSize = usToFrames(minDurationUs) * frameSize;
            int tailBufferLength = tailSize;
            if (tailBuffer.length != tailBufferLength) tailBuffer = new byte[tailBufferLength];
        }
        state = SKIPPING_SILENCE_STATE;
        processedFrames = 0;
        bufferPosition = 0;
        hasPendingOutput = false;
    }

    @Override
    public void onQueueEndOfStream() {
        // Silence shorter than the maximum that was still being collected is emitted rather than
        // lost.
        if (bufferPosition > 0) {
            writeOutput(mainBuffer, bufferPosition);
        }
        if (!hasPendingOutput) {
            processedFrames += tailSize / frameSize;
        }
    }

    /** Returns the frame count accumulated while trimming silence. */
    public long getProcessedFrames() {
        return processedFrames;
    }

    public final int usToFrames(long durationUs) {
        // The product is computed as a long before the cast and truncates, so 20000 us at 48000 Hz
        // gives 960.
        int inputFrameCount = (int) (durationUs * inputAudioFormat.sampleRate / 1000000L);
        return inputFrameCount;
    }

    public final void trimTrailingSilence(ByteBuffer inputBuffer) {
        int limit = inputBuffer.limit();

        // Looks at no more than one mainBuffer length per step; a chunk with no loud sample
        // switches to state 1 without consuming anything.
        inputBuffer.limit(Math.min(limit, inputBuffer.position() + mainBuffer.length));

        int lastNoiseIndex = findLastLoudPosition(inputBuffer);
        if (lastNoiseIndex == inputBuffer.position()) {
            state = TRIMMING_STATE;
        } else {
            // Passes through everything up to the end of the last loud frame, leaving the trailing
            // silence in the input for state 1.
            inputBuffer.limit(lastNoiseIndex);
            queueOutput(inputBuffer);
        }
        inputBuffer.limit(limit);
    }

    public final void bufferAudio(ByteBuffer inputBuffer) {
        int limit = inputBuffer.limit();
        // consumedNoisyBytes counts the silent bytes that come before the first loud frame.
        int noisePosition = findFirstLoudPosition(inputBuffer);
        int consumedNoisyBytes = noisePosition - inputBuffer.position();
        int freeBytes = mainBuffer.length - bufferPosition;
        // When sound returns and the silent run before it fits, the held silence is emitted, and
        // that run stays in the input for state 0 to emit with the sound, so short gaps survive
        // intact.
        if (noisePosition < limit && consumedNoisyBytes < freeBytes) {
            writeOutput(mainBuffer, bufferPosition);
            bufferPosition = 0;
            state = SKIPPING_SILENCE_STATE;
        } else {
            int noisyBytesToCopy = Math.min(consumedNoisyBytes, freeBytes);
            inputBuffer.limit(inputBuffer.position() + noisyBytesToCopy);
            inputBuffer.get(mainBuffer, bufferPosition, noisyBytesToCopy);
            bufferPosition += noisyBytesToCopy;
            // A full buffer means the silence has reached the maximum duration, so trimming
            // begins.
            if (bufferPosition == mainBuffer.length) {
                // After earlier output, the buffer's first tailSize bytes are written as a
                // lead-in, and they are excluded from the count along with the closing tail kept
                // below.
                if (hasPendingOutput) {
                    writeOutput(mainBuffer, tailSize);
                    processedFrames += (bufferPosition - tailSize * 2) / frameSize;
                } else {
                    processedFrames += (bufferPosition - tailSize) / frameSize;
                }
                // No input remains under the temporary limit, so this copies only the last
                // tailSize bytes of mainBuffer into tailBuffer.
                rotateTailBuffer(inputBuffer, mainBuffer, bufferPosition);
                bufferPosition = 0;
                state = OUTPUTTING_TAIL_STATE;
            }
            inputBuffer.limit(limit);
        }
    }

    public final void drainTailBuffer(ByteBuffer inputBuffer) {
        int limit = inputBuffer.limit();
        int lastNoiseIndex = findFirstLoudPosition(inputBuffer);
        inputBuffer.limit(lastNoiseIndex);
        // Every silent byte here counts as removed; bytes entering tailBuffer push out an equal
        // number of older ones, so the total stays correct.
        processedFrames += inputBuffer.remaining() / frameSize;
        rotateTailBuffer(inputBuffer, tailBuffer, tailSize);
        // The kept tail is emitted ahead of the sound only when sound was found; otherwise the
        // silence carries on into the next call.
        if (lastNoiseIndex < limit) {
            writeOutput(tailBuffer, tailSize);
            state = SKIPPING_SILENCE_STATE;
            inputBuffer.limit(limit);
        }
    }

    /** Rotates tail buffer, then refills it with new stuff. */
    public final void rotateTailBuffer(ByteBuffer inputBuffer, byte[] buffer, int bufferSize) {
        // Example: with tailSize 3528 and 1000 input bytes, the last 2528 bytes of the source are
        // kept and the 1000 new bytes are appended.
        int bytesToWrite = Math.min(inputBuffer.remaining(), tailSize);
        int bytesToCopyFromOldTail = tailSize - bytesToWrite;
        // When the source is tailBuffer itself, arraycopy handles the overlapping ranges as if
        // through a temporary copy.
        System.arraycopy(buffer, bufferSize - bytesToCopyFromOldTail, tailBuffer, 0, bytesToCopyFromOldTail);
        // Only the last bytes before the limit are kept, and the input is left fully consumed up
        // to that limit.
        inputBuffer.position(inputBuffer.limit() - bytesToWrite);
        inputBuffer.get(tailBuffer, bytesToCopyFromOldTail, bytesToWrite);
    }

    /**
     * Returns the index of the first loud (non-silent) {@code short} in {@code buffer}, rounded down to a
     * frame boundary. Returns {@link ByteBuffer#limit()} if the whole buffer is silent.
     */
    public final int findFirstLoudPosition(ByteBuffer buffer) {
        for (int i = buffer.position(); i < buffer.limit(); i += 2) {
            if (Math.abs(buffer.getShort(i)) > silenceThreshold) {
                // With a stereo frameSize of 4, a loud sample at index 10 gives 8, the start of
                // its frame.
                return frameSize * (i / frameSize);
            }
        }
        return buffer.limit();
    }

    /**
     * Returns the index after the last loud (non-silent) {@code short} in {@code buffer}. Returns
     * {@link ByteBuffer#position()} if the whole buffer is silent.
     */
    public final int findLastLoudPosition(ByteBuffer buffer) {
        for (int i = buffer.limit() - 2; i >= buffer.position(); i -= 2) {
            if (Math.abs(buffer.getShort(i)) > silenceThreshold) {
                // The same example gives 12, just past the frame that holds the loud sample.
                return frameSize * (i / frameSize) + frameSize;
            }
        }
        return buffer.position();
    }

    /**
     * Copies the input's remaining bytes into a fresh output buffer, advancing the input to its
     * limit.
     */
    public final void queueOutput(ByteBuffer outputBuffer) {
        int size = outputBuffer.remaining();
        ByteBuffer buffer = replaceOutputBuffer(size);
        buffer.put(outputBuffer);
        buffer.flip();
        if (size > 0) hasPendingOutput = true;
    }

    public final void writeOutput(byte[] value, int size) {
        ByteBuffer buffer = replaceOutputBuffer(size);
        buffer.put(value, 0, size);
        buffer.flip();
        if (size > 0) hasPendingOutput = true;
    }
}
