/*
 * Abstract base for writing values into objects, with two shared instances, an
 * UnsafeMemoryAccessor and a SafeMemoryAccessor, both built with a null key.
 */
package app.core;

public abstract class MemoryAccessor {

    public static MemoryAccessor getUnsafeAccessor() {
        return unsafeAccessor;
    }

    public static MemoryAccessor getSafeAccessor() {
        return safeAccessor;
    }

    public final static MemoryAccessor unsafeAccessor = new UnsafeMemoryAccessor(null);
    public final static MemoryAccessor safeAccessor = new SafeMemoryAccessor(null);


    /**
     * The key is accepted but not stored.
     */
    public MemoryAccessor(AccessorKey key) {}

    public abstract <L> void putObject(Object obj, Object value, long offset);

    /**
     * Unlike putObject, this takes no offset argument.
     */
    public abstract void putLong(Object obj, long value);
}
