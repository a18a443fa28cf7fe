/*
 * Runs posted work on one HandlerThread that is started lazily and shuts itself down after an idle
 * delay. post starts the thread if needed and queues message 1; the handler runs the runnable,
 * then schedules message 0 after delayMs. Message 0 quits the thread unless more work is queued.
 * The lock object guards thread and handler, which become null after a quit so that the next post
 * starts a fresh thread. callAsync returns results through a Handler, while callWithTimeout blocks
 * its caller until the result arrives or the time runs out.
 */
package app.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CallbackThread {
    public final Object lock = new Object();
    public HandlerThread thread;
    public Handler handler;
    public final String threadName;
    public final int priority;
    public final int delayMs;
    public int refCount;

    public CallbackThread(String name, int priority, int delayMs) {
        this.threadName = name;
        this.priority = priority;
        this.delayMs = delayMs;
        this.refCount = 0;
    }

    // Message 0 quits the idle thread, message 1 runs the posted runnable.
    public Handler.Callback callback =
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            quitThread();
                            return true;
                        case 1:
                            runAndScheduleQuit((Runnable) msg.obj);
                            return true;
                        default:
                            {
                                return true;
                            }
                    }
                }
            };

    /**
     * Runs on the worker thread when message 0 arrives; a pending message 1 keeps the thread alive
     * so that queued work is not dropped.
     */
    public void quitThread() {
        synchronized (lock) {
            if (handler.hasMessages(1)) {
                return;
            }
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    public final void post(Runnable runnable) {
        synchronized (lock) {
            if (thread == null) {
                thread = new HandlerThread(threadName, priority);
                thread.start();
                handler = new Handler(thread.getLooper(), callback);
                refCount++;
            }
            // Cancels a pending quit so that a thread about to idle out stays up for this
            // runnable.
            handler.removeMessages(0);
            handler.sendMessage(handler.obtainMessage(1, runnable));
        }
    }

    public void runAndScheduleQuit(Runnable runnable) {
        runnable.run();
        synchronized (lock) {
            // Restarts the idle timer after each runnable: with delayMs at 1000, the thread quits
            // one second after the last finished task unless post runs again.
            handler.removeMessages(0);
            handler.sendMessageDelayed(handler.obtainMessage(0), delayMs);
        }
    }

    public interface ResultCallback<T> {

        void onResult(T result);
    }

    public <T> void callAsync(Callable<T> callable, ResultCallback<T> resultCallback) {
        post(
                new CallableRunnable(this, callable, new Handler(), resultCallback));
    }

    public <T> T callWithTimeout(final Callable<T> callable, final int timeout)
            throws InterruptedException {
        // This local lock shadows the lock field, so the worker runnable and the waiter both use
        // this ReentrantLock.
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicBoolean pending = new AtomicBoolean(true);

        post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result.set(callable.call());
                        } catch (Exception ignored) {
                        }
                        lock.lock();
                        try {
                            pending.set(false);
                            condition.signal();
                        } finally {
                            lock.unlock();
                        }
                    }
                });

        lock.lock();
        try {
            // pending is cleared under the same lock that signals, so this check catches a result
            // that arrived before the wait began.
            if (pending.get() == false) {
                return result.get();
            }
            // A timeout of 500 becomes 500,000,000 ns; awaitNanos returns the time left, and the
            // loop ends once that reaches zero or less.
            long remainingTime = TimeUnit.MILLISECONDS.toNanos(timeout);
            do {
                try {
                    remainingTime = condition.awaitNanos(remainingTime);
                } catch (InterruptedException ex) {
                }
                if (pending.get() == false) {
                    return result.get();
                }
            } while (remainingTime > 0);
            throw new InterruptedException("timeout");
        } finally {
            lock.unlock();
        }
    }


}
