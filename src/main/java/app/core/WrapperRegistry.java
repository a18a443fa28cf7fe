package app.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WrapperRegistry {
   // Used when no registered factory matches the value's type
   public static final Fetcher.FetcherFactory<?> IDENTITY_FACTORY = new Fetcher.FetcherFactory<Object>() {
      // Throws, so IDENTITY_FACTORY must never be passed to register, which calls getType.
      @Override
      public Class<Object> getType() {
         throw new UnsupportedOperationException("Not implemented");
      }

      @Override
      public Fetcher<Object> create(Object value) {
         return new IdentityWrapper(value);
      }
   };
   public final Map<Class<?>, Fetcher.FetcherFactory<?>> factories = new HashMap();

   /**
    * value must not be null.
    */
   public synchronized <T> Fetcher<T> wrap(T value) {
      ArgChecks.checkNotNull(value);
      // An exact class match wins. Otherwise the first factory whose type is a supertype is used,
      // in HashMap order, so the winner among several matches is not fixed.
      Fetcher.FetcherFactory factory = this.factories.get(value.getClass());
      if (factory == null) {
         Iterator<Fetcher.FetcherFactory<?>> iterator = this.factories.values().iterator();

         while(iterator.hasNext()) {
            Fetcher.FetcherFactory<?> candidate = iterator.next();
            if (candidate.getType().isAssignableFrom(value.getClass())) {
               factory = candidate;
               break;
            }
         }
      }

      // With no match, the value is wrapped unchanged.
      Fetcher.FetcherFactory fetcherFactory = factory == null ? IDENTITY_FACTORY : factory;
      return fetcherFactory.create(value);
   }

   public synchronized void register(Fetcher.FetcherFactory<?> fetcherFactory) {
      // One factory per type, and registering the same type again replaces the old factory.
      this.factories.put(fetcherFactory.getType(), fetcherFactory);
   }

   /**
    * get returns the wrapped value itself. recycle releases nothing.
    */
   public static final class IdentityWrapper implements Fetcher<Object> {
      public final Object get;

      @Override
      public Object get() {
         return this.get;
      }

      @Override
      public void recycle() {
      }

      public IdentityWrapper(Object value) {
         this.get = value;
      }
   }
}
