/*
 * Immutable holder of a byte array and five integer fields, all set once by the constructor.
 */
package app.core;

public final class DataChunk {
    public final byte[] data;
    public final int kind;
    public final int length;
    public final int offset;
    public final int extra;
    public final int count;

    /**
     * The reserved2 argument is accepted but not stored, and data keeps the caller's array
     * reference, not a copy.
     */
    public DataChunk(int kind, int length, int offset, int reserved2, int extra, int count, byte[] data) {
        this.kind = kind;
        this.length = length;
        this.offset = offset;
        this.extra = extra;
        this.count = count;
        this.data = data;
    }
}
