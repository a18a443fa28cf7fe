/*
 * A registry of Glide DataRewinder factories keyed by their data class. wrap picks a factory for a
 * value and builds a rewinder with it, falling back to one that returns the value unchanged. Both
 * methods synchronize on the registry, so lookups never see a registration halfway done.
 */
package app.core;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.data.DataRewinder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WrapperRegistry {
   // Used when no registered factory matches the value's type
   public static final DataRewinder.Factory<?> IDENTITY_FACTORY = new DataRewinder.Factory<Object>() {
      @Override
      public Class<Object> getDataClass() {
         // wrap uses this fallback directly and never needs its data class.
         throw new UnsupportedOperationException("Not implemented");
      }

      @Override
      public DataRewinder<Object> build(Object value) {
         return new IdentityWrapper(value);
      }
   };
   public final Map<Class<?>, DataRewinder.Factory<?>> factories = new HashMap();

   public synchronized <T> DataRewinder<T> wrap(T value) {
      Preconditions.checkNotNull(value);
      // Tries an exact class match first, then the first factory whose data class is a supertype
      // of the value's class. For example, a factory for InputStream serves a FileInputStream.
      // HashMap order is unspecified, so when several supertypes match, which one wins is not
      // fixed.
      DataRewinder.Factory factory = this.factories.get(value.getClass());
      if (factory == null) {
         Iterator<DataRewinder.Factory<?>> iterator = this.factories.values().iterator();

         while(iterator.hasNext()) {
            DataRewinder.Factory<?> candidate = iterator.next();
            if (candidate.getDataClass().isAssignableFrom(value.getClass())) {
               factory = candidate;
               break;
            }
         }
      }

      DataRewinder.Factory fetcherFactory = factory == null ? IDENTITY_FACTORY : factory;
      return fetcherFactory.build(value);
   }

   public synchronized void register(DataRewinder.Factory<?> fetcherFactory) {
      // A later factory for the same data class replaces the earlier one.
      this.factories.put(fetcherFactory.getDataClass(), fetcherFactory);
   }

   /**
    * Returns the same wrapped value on every call and has nothing to release.
    */
   public static final class IdentityWrapper implements DataRewinder<Object> {
      public final Object get;

      @Override
      public Object rewindAndGet() {
         return this.get;
      }

      @Override
      public void cleanup() {
      }

      public IdentityWrapper(Object value) {
         this.get = value;
      }
   }
}
