/*
 * Accumulates a running byte total and an event count. add(n) is addAll(n, 1), so two add(512)
 * calls leave totalBytes at 1024 and count at 2.
 */
package app.core;

public final class ByteCounter
{
    public int blockCount;
    public int count;

    public int chunkCount;
    public int readCount;

    public int writeCount;
    public int flushCount;
    public long totalBytes;



    public synchronized void flush() {}

    public void add(long bytes) {
        addAll(bytes, 1);
    }

    public final void addAll(long bytes, int i) {
        this.totalBytes += bytes;
        this.count += i;
    }
    public int lineCount;
    public int errorCount;
    public int skipCount;
    public int pending;
}
