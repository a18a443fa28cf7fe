/*
 * Makes AbstractFuture's set, setException and setFuture public so any holder of the future can
 * complete it. Each returns whether that call completed the future, and create returns a new
 * instance.
 */
package app.core;

import com.google.common.util.concurrent.ListenableFuture;

public final class SettableFuture<V> extends androidx.work.impl.utils.futures.AbstractFuture<V> {
    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    @Override
    public boolean setFuture(ListenableFuture<? extends V> listenableFuture) {
        return super.setFuture(listenableFuture);
    }

    @Override
    public boolean set(V v) {
        return super.set(v);
    }

    @Override
    public boolean setException(Throwable th) {
        return super.setException(th);
    }
}
