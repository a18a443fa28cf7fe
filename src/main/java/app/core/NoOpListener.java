/*
 * Counter singleton whose count is always zero and whose reset does nothing.
 */
package app.core;

public final class NoOpListener implements Counter {
    public static final int ZERO;
    public static final NoOpListener INSTANCE;

    static {
        ZERO = 0;
        INSTANCE = new NoOpListener();
    }

    @Override
    public int getCount() {
        return ZERO;
    }

    @Override
    public void reset() {
    }
}
