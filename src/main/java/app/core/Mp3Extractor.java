/*
 * Extractor that detects and reads a stream of sync frames, handing raw bytes to an Ac3Reader on a
 * single unseekable track. sniff first skips leading tags marked by a fixed 24-bit value. It then
 * requires four consecutive frames whose first 16 bits match a fixed sync value, and gives up
 * after 8192 bytes. init must run before read because it creates the reader's tracks. read pushes
 * chunks of up to 2786 bytes, and seek makes the next read restart the reader's packet.
 */
package app.core;

import java.io.IOException;
import com.google.android.exoplayer2.audio.Ac3Util;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.io.EOFException;
import java.io.InterruptedIOException;

public final class Mp3Extractor implements Extractor {
	static {
		ExtractorsFactory factory = () -> createExtractors();
	}

	public final Ac3Reader reader = new Ac3Reader();
	public final ParsableByteArray scratch = new ParsableByteArray(2786);
	public boolean startedOutput;

	public static Extractor[] createExtractors() {
		return new Extractor[]{new Mp3Extractor()};
	}

	public Mp3Extractor() {
	}

	@Override
	public boolean sniff(ExtractorInput input) throws IOException {
		// This local 10-byte buffer is separate from the read buffer, so peeking here leaves the
		// read buffer untouched.
		ParsableByteArray scratch = new ParsableByteArray(10);
		int startPos = 0;

		// Skip any leading ID3 tags.
		while (true) {
			input.peekFully(scratch.getData(), 0, 10);
			scratch.setPosition(0);
			if (scratch.readUnsignedInt24() != 4801587) {
				break;
			}

			// Skip to the size field at byte 6; the size excludes the 10-byte header, so a
			// 100-byte tag body moves startPos by 110.
			scratch.skipBytes(3);
			int length = scratch.readSynchSafeInt();
			startPos += 10 + length;
			input.advancePeekPosition(length);
		}

		input.resetPeekPosition();
		input.advancePeekPosition(startPos);
		int headerPos = 0;
		int syncOffset = startPos;

		// Require several consecutive sync frames before accepting the stream.
		while (true) {
			input.peekFully(scratch.getData(), 0, 6);
			scratch.setPosition(0);
			if (scratch.readUnsignedShort() != 2935) {
				// No sync value here, so the frame count restarts one byte further on.
				input.resetPeekPosition();
				++startPos;
				if (startPos - syncOffset >= 8192) {
					return false;
				}

				headerPos = 0;
				input.advancePeekPosition(startPos);
				continue;
			}

			++headerPos;
			if (headerPos >= 4) {
				return true;
			}

			byte[] frameBuffer = scratch.getData();
			int frameSize = Ac3Util.parseAc3SyncframeSize(frameBuffer);
			if (frameSize == -1) {
				return false;
			}

			// Six bytes are already peeked, so this lands on the start of the next frame.
			input.advancePeekPosition(frameSize - 6);
		}
	}

	@Override
	public void init(ExtractorOutput extractorOutput) {
		reader.createTracks(extractorOutput, new TsPayloadReader.TrackIdGenerator(0, 1));
		extractorOutput.endTracks();
		extractorOutput.seekMap(new SeekMap.Unseekable(-9223372036854775807L));
	}

	@Override
	public void seek(long position, long timeUs) {
		this.startedOutput = false;
		this.reader.seek();
	}

	@Override
	public void release() {
	}

	@Override
	public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
		int bytesRead = input.read(this.scratch.getData(), 0, 2786);
		if (bytesRead == -1) {
			return -1;
		} else {
			this.scratch.setPosition(0);
			this.scratch.setLimit(bytesRead);
			// Runs once after init or after each seek, so the reader sees a packet start before
			// its first bytes.
			if (!this.startedOutput) {
				this.reader.packetStarted(0L, 4);
				this.startedOutput = true;
			}

			this.reader.consume(this.scratch);
			return 0;
		}
	}
}
