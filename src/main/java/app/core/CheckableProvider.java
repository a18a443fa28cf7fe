/*
 * Shared provider that hands out Checkable2 objects made by CheckableFactory and passed through
 * Providers.wrap, and offers a static check of their validity.
 */
package app.core;

/**
 * Provider class that provides access to {@link Checkable2} instances.
 */
public final class CheckableProvider implements Provider2<Checkable2> {
    /**
     * Built eagerly at class load, so the delegate chain exists before the first isEnabled call.
     */
    public static final CheckableProvider instance = new CheckableProvider();
    public final Provider2<Checkable2> delegate;

    public CheckableProvider() {
        Provider2 provider = Providers.fromFactory(new CheckableFactory());
        this.delegate = Providers.wrap(provider);
    }

    /**
     * @return Whether the provided {@link Checkable2} is valid.
     */
    public static boolean isEnabled() {
        // Fetches through the delegate on each call and returns its isValid result.
        return instance.get().isValid();
    }

    @Override
    public final Checkable2 get() {
        return delegate.get();
    }
}
