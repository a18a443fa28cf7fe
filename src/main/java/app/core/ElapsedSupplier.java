/*
 * Shared singleton that hands out the current ElapsedFlags value as an Object through
 * ValueSupplier.
 */
package app.core;

public final class ElapsedSupplier implements ValueSupplier {
    public static final ValueSupplier INSTANCE = new ElapsedSupplier();

    @Override
    public final Object get() {
        Flag<Long> flag = Flags.longFlag;
        return ElapsedFlags.value();
    }
}
