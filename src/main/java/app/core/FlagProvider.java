/*
 * Holds one shared FlagSet: the constructor wraps a new DefaultFlagSet with Providers.of and then
 * Providers.memoize, and the static isEnabled and refresh helpers reach it through INSTANCE.get().
 */
package app.core;

public final class FlagProvider implements Lazy<FlagSet> {
    public static final FlagProvider INSTANCE = new FlagProvider();
     public final Lazy<FlagSet> provider;

    public FlagProvider() {
         Lazy<FlagSet> mutableFlag = Providers.of(new DefaultFlagSet());
         this.provider = Providers.memoize(mutableFlag);
    }

    public static boolean isEnabled() {
         return INSTANCE.get().isEnabled();
    }

    public static boolean refresh() {
         INSTANCE.get().evaluate();
         return true;
    }

     @Override
     public final FlagSet get() {
         return this.provider.get();
     }
}
