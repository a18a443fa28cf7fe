/*
 * Runs a Callable on a worker thread, then posts its result, wrapped in a ResultDelivery, to a
 * Handler so that the callback fires on that handler's thread.
 */
package app.core;

import android.os.Handler;

import java.util.concurrent.Callable;

public class CallableRunnable<T, V> implements Runnable {
    public final Callable<T> callable;
    public final Handler handler;
    public final CallbackThread.ResultCallback<V> resultCallback;

    public CallableRunnable(
            CallbackThread callbackThread,
            Callable<T> callable,
            Handler handler,
            CallbackThread.ResultCallback<V> resultCallback) {
        this.callable = callable;
        this.handler = handler;
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        T result = null;
        try {
            result = callable.call();
        } catch (Exception ignored) {
        }
        // If call() throws, result stays null and null is what the callback receives.
        V r = (V)result;
        handler.post(new ResultDelivery(this, r));
    }
}
