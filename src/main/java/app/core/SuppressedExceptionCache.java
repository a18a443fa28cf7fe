/*
 * Maps each throwable to a list of throwables kept for it, with keys holding the throwable weakly.
 * getSuppressed first drops entries whose keys the reference queue reports as cleared. It then
 * returns the existing list or installs a new one.
 */
package app.core;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public final class SuppressedExceptionCache {
   public final ConcurrentHashMap<WeakThrowableKey, List<Throwable>> cache = new ConcurrentHashMap(16, 0.75F, 10);
   public final ReferenceQueue<Throwable> referenceQueue = new ReferenceQueue();

   public final List<Throwable> getSuppressed(Throwable exception, boolean ignored) {
      Reference ref;
      // Drop entries whose exceptions have been garbage-collected
      while((ref = this.referenceQueue.poll()) != null) {
         this.cache.remove(ref);
      }

      // This lookup key has no queue, so only keys stored in the map are ever put on
      // referenceQueue for the purge loop.
      WeakThrowableKey key = new WeakThrowableKey(exception, (ReferenceQueue)null);
      List<Throwable> list;
      if ((list = this.cache.get(key)) != null) {
         return list;
      } else {
         Vector<Throwable> newList = new Vector(2);
         // putIfAbsent keeps one list per throwable under races. A caller that loses gets the
         // winner's list, and its own Vector is dropped.
         list = this.cache.putIfAbsent(new WeakThrowableKey(exception, this.referenceQueue), newList);
         return list == null ? newList : list;
      }
   }
}
