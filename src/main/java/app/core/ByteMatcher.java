package app.core;

/**
 * Matches bytes within a buffer.
 */
public abstract class ByteMatcher {

    /**
     * Returns the state reached after consuming count bytes from offset, starting in state
     * startIndex.
     */
    public abstract int scan(int startIndex, byte[] buffer, int offset, int count);

    /**
     * Executes this matcher over the specified slice of the buffer in one go, starting from state 0.
     *
     * @param buffer The buffer.
     * @param offset The start offset (inclusive).
     * @param count  The number of bytes to include in the slice.
     * @return {@code true} if the scan ends in state 0.
     */
    public final boolean matches(byte[] buffer, int offset, int count) {
        return scan(0, buffer, offset, count) == 0;
    }
}
