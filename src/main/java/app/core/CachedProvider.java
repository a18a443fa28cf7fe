/*
 * Exposes one shared INSTANCE whose delegate is a MeasurementFlags provider wrapped by
 * Providers.memoize. isEnabled reads the flag from whatever that delegate returns.
 */
package app.core;

public final class CachedProvider implements Provider2<FlagProvider2> {
   public static final CachedProvider INSTANCE = new CachedProvider();
   public final Provider2<FlagProvider2> delegate;

   public static boolean isEnabled() {
      return INSTANCE.get().isEnabled();
   }

   public CachedProvider() {
      Provider2<FlagProvider2> source = Providers.of(new MeasurementFlags());
      this.delegate = Providers.memoize(source);
   }

   @Override
   public final FlagProvider2 get() {
      return this.delegate.get();
   }
}
