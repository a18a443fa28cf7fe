package app.core;

public interface ThrowingIterator {
    /**
     * Both methods may throw instead of ending normally.
     */
    boolean hasNext() throws NoSuchItemException;
    Result next() throws NoSuchItemException;
}
