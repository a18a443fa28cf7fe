/*
 * Runs on the target Handler's thread and hands the stored result to the ResultCallback held by
 * the originating CallableRunnable.
 */
package app.core;

public class ResultDelivery<T, V> implements Runnable {
    public final CallableRunnable callableRunnable;
    public final V result;

    public ResultDelivery(CallableRunnable callableRunnable, V result) {
        this.callableRunnable = callableRunnable;
        this.result = result;
    }

    @Override
    public void run() {
        CallbackThread.ResultCallback resultCallback = callableRunnable.resultCallback;
        // A null result, including one from a failed call, is passed through unchanged.
        resultCallback.onResult(result);
    }
}
