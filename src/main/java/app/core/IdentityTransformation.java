package app.core;

/**
 * A single stateless instance serves every Z.
 */
public class IdentityTransformation<Z> implements Transformation<Z, Z> {
    public static final IdentityTransformation<?> INSTANCE = new IdentityTransformation<>();

    @SuppressWarnings("unchecked")
    public static <Z> Transformation<Z, Z> get() {
        return (Transformation<Z, Z>) INSTANCE;
    }

    @Override
    public DrawableResource2<Z> transform(DrawableResource2<Z> resource, Callback4 callback4) {
        return resource;
    }
}
