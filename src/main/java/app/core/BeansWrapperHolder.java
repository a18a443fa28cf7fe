/*
 * Gives each thread a holder for a FreeMarker BeansWrapper. getInstance returns the holder stored
 * in LOCAL_INSTANCE, or a new holder that is not stored there. getBeansWrapper builds the wrapper
 * on first call, using the default incompatible-improvements setting.
 */
package app.core;

public class BeansWrapperHolder {
   public static final ThreadLocal LOCAL_INSTANCE = new ThreadLocal();
   public freemarker.ext.beans.BeansWrapper beansWrapper;

   public static BeansWrapperHolder getInstance() {
      Object current = LOCAL_INSTANCE.get();
      if (current != null) {
         return (BeansWrapperHolder)current;
      } else {
         return new BeansWrapperHolder();
      }
   }

   /**
    * The wrapper is created lazily and then reused by this holder.
    */
   public freemarker.ext.beans.BeansWrapper getBeansWrapper() {
      if (beansWrapper == null) {
         beansWrapper = new freemarker.ext.beans.BeansWrapper(freemarker.template.Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
      }

      return this.beansWrapper;
   }
}
