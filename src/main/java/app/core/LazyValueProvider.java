/*
 * Shared ValueSupplier singleton whose get returns a fresh Timestamps.now result on every call.
 */
package app.core;

public final class LazyValueProvider implements ValueSupplier {
    public static final ValueSupplier INSTANCE;

    static {
        INSTANCE = (ValueSupplier) (new LazyValueProvider());
    }

    @Override
    public final Object get() {
        TypedKey<Long> key = Constants.longKey;
        return Timestamps.now();
    }
}
