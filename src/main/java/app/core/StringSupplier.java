/*
 * Supplier that keeps a string and, on each get call, returns whatever ValueLookup.lookup gives
 * for it.
 */
package app.core;

public final class StringSupplier implements ObjectSupplier {

    public final String value;

    public StringSupplier(String value) {
        this.value = value;
    }

    public static ObjectSupplier of(String value) {
        return new StringSupplier(value);
    }

    @Override
    public Object get() {
        return ValueLookup.lookup(value);
    }
}
