/*
 * Supplies the shared Settings through one static instance, whose get forwards to a Lazy built
 * from a SettingsProvider by Providers.singleton and Providers.lazy. The static helpers read the
 * setting or switch it on, and activate always returns true.
 */
package app.core;

public final class ProviderHolder implements Lazy<Settings> {
    public static final ProviderHolder instance = new ProviderHolder();
    public final Lazy<Settings> delegate;

    public static boolean isEnabled() {
        Settings settings = instance.get();
        return settings.isOn();
    }

    public static boolean activate() {
        Settings settings = instance.get();
        settings.enable();
        return true;
    }


    @Override
    public final Settings get() {
        return delegate.get();
    }

    public ProviderHolder() {
        Lazy initialized = Providers.singleton(new SettingsProvider());
        delegate = Providers.lazy(initialized);
    }
}
