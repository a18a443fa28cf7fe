/*
 * Builds an upper-case hex identifier from a 10-byte block that holds seconds, milliseconds, a
 * sequence number and the process id. The block is hexified and followed by the first 12
 * characters of an MD5 of the installation id. The constructor fills the byte slots in that order
 * and stores the result statically.
 */
package app.core;


import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds an upper-case hex identifier from the current time, a sequence number, the process id
 * and a hash of the installation id.
 *
 * <p>Design:
 *
 * <ul>
 *   <li>1. Timestamp in big endian. Bytes[0-3] with precision to seconds.
 *   <li>2. Milliseconds of the timestamp represented from 0 - 999 (inclusive). Bytes[4-5]
 *   <li>3. Sequence number. Bytes[6-7].
 *   <li>4. ProcessID. Bytes[8-9]
 * </ul>
 */
public class UniqueIdGenerator {
  /**
   * Shared by all instances; incrementAndGet gives each construction a distinct number, of which
   * only the low 16 bits are stored.
   */
  public static final AtomicLong sequenceCounter = new AtomicLong(0);
  public static String uniqueId;

  public UniqueIdGenerator(InstallationIdProvider installationIdentifier) {
    final byte[] identifierBytes = new byte[10];
    putTimestamp(identifierBytes);
    putSequence(identifierBytes);
    putPid(identifierBytes);
    final String md5 = CommonUtils.md5(installationIdentifier.getInstallationId());

    final String fid = CommonUtils.hexify(identifierBytes);

    // The three fid pieces rejoin its first 20 characters unchanged, and then 12 MD5 characters
    // follow.
    final String guid =
        String.format(
            Locale.US,
            "%s%s%s%s",
            fid.substring(0, 12),

            fid.substring(12, 16),

            fid.subSequence(16, 20),

           md5.substring(0, 12));
    // The field is static, so the latest construction sets what toString returns on every
    // instance.
    uniqueId = guid.toUpperCase(Locale.US);
  }

  /**
   * A new ByteBuffer is big-endian, so 1 becomes 00 00 00 01.
   */
  public static byte[] toIntBytes(long value) {
    ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.putInt((int) value);
    buffer.order(ByteOrder.BIG_ENDIAN);
    ((Buffer) buffer).position(0);
    return buffer.array();
  }

  /**
   * Only the low 16 bits are kept, so 65537 becomes 00 01.
   */
  public static byte[] toShortBytes(long value) {
    ByteBuffer buffer = ByteBuffer.allocate(2);
    buffer.putShort((short) value);
    buffer.order(ByteOrder.BIG_ENDIAN);
    ((Buffer) buffer).position(0);
    return buffer.array();
  }

  public final void putTimestamp(byte[] bytes) {
    final long timestampInMillis = (new Date().getTime());
    // For 1234567 ms, 1234 seconds go to bytes 0-3 and 567 goes to bytes 4-5.
    final long timestampInSeconds = (timestampInMillis / 1000L);
    final long millis = (timestampInMillis % 1000L);
    byte[] timestampBytes = toIntBytes(timestampInSeconds);

    bytes[0] = timestampBytes[0];
    bytes[1] = timestampBytes[1];
    bytes[2] = timestampBytes[2];
    bytes[3] = timestampBytes[3];

    final byte[] millisBytes = toShortBytes(millis);
    bytes[4] = millisBytes[0];
    bytes[5] = millisBytes[1];
  }

  public final void putSequence(byte[] bytes) {
    final long sequence = sequenceCounter.incrementAndGet();
    final byte[] sequenceBytes = toShortBytes(sequence);
    bytes[6] = sequenceBytes[0];
    bytes[7] = sequenceBytes[1];
  }

  public final void putPid(byte[] bytes) {
    // shortValue keeps the low 16 bits, so pid 70000 is stored as 4464.
    final short processId = Integer.valueOf(android.os.Process.myPid()).shortValue();
    final byte[] processIdBytes = toShortBytes(processId);
    bytes[8] = processIdBytes[0];
    bytes[9] = processIdBytes[1];
  }

  @Override
  public String toString() {
    return uniqueId;
  }
}
