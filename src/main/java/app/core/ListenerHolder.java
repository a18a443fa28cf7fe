/*
 * Forwards a task's success to a listener on a chosen executor. onComplete ignores unsuccessful
 * tasks, checks under mLock that a listener is still set, and then hands a ListenerDispatch to the
 * executor.
 */
package app.core;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * Holds a listener and posts successful results to it on the given executor.
 */
public final class ListenerHolder<TResult> implements TaskCallback<TResult> {
       public final Object mLock = new Object();
          public final Executor executor;

               @GuardedBy("mLock")
          public OnSuccessListener<? super TResult> listener;

     public ListenerHolder(Executor executor, OnSuccessListener<? super TResult> listener) {
                 this.executor = executor;
                this.listener = listener;
              }

        @Override
        public final void onComplete(Task<TResult> event) {
              // Failed or cancelled tasks report nothing here.
              if(event.isSuccessful()) {
                  synchronized(this.mLock) {
                         if(this.listener == null) {
                              return;
                           }
                      }

                  // Posted after leaving the lock, so listener code runs on the executor without
                  // holding mLock.
                  this.executor.execute(new ListenerDispatch(this, event));
               }

          }

     public static Object getLock(ListenerHolder holder) {
        return holder.mLock;
    }

    /**
     * Reads the field without the lock; callers should hold getLock(holder) to keep the GuardedBy
     * rule.
     */
    public static OnSuccessListener getListener(ListenerHolder holder) {
        return holder.listener;
    }
}
