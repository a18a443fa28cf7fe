/*
 * Wraps one fixed value as a Mapper whose map call hands that value and the given Registry to
 * Config.resolve.
 */
package app.core;

public final class BoundFunction implements Mapper {
    public final Object value;

    public BoundFunction(Object value) {
        this.value = value;
    }

    public static Mapper of(Object obj) {
        return new BoundFunction(obj);
    }

    @Override
    public Object map(Registry registry) {
        return Config.resolve(this.value, registry);
    }
}
