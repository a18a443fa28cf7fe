/*
 * Writer whose methods each return a ValueWriter, so writes can be chained.
 */
package app.core;

public interface ValueWriter {
    ValueWriter writeBytes(byte[] bytes);

    ValueWriter writeInt(int value);

    ValueWriter writeLong(long value);

    ValueWriter writeString(CharSequence value);
}
