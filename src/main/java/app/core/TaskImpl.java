/*
 * Implements a Play services Task whose outcome is set once, as a result, an exception or a
 * cancellation, by the set and trySet methods under a shared lock. Each listener or continuation
 * registration adds an entry to a queue. Every completion, and each registration made after
 * completion, drains that queue against this task. The continuation methods return a fresh
 * TaskImpl held by the queued entry, so callers can chain work before this task finishes. Getters
 * read the outcome under the same lock and throw when it is not ready or is not a success.
 */
package app.core;

import android.app.Activity;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

public final class TaskImpl<TResult> extends Task<TResult> {
    /**
     * Monitor for complete, result and exception; each write of the outcome happens inside it, and
     * so does every read except isCanceled.
     */
    public final Object lock = new Object();
    /**
     * Pending listener and continuation entries, drained after each completion and by any
     * registration made on a finished task.
     */
    public final TaskCompletionQueue<TResult> listeners = new TaskCompletionQueue<>();
    @GuardedBy("mLock")
    public boolean complete;
    /**
     * Volatile so isCanceled can read it without the lock; it is only written inside the lock, by
     * trySetCanceled.
     */
    public volatile boolean canceled;
    @GuardedBy("mLock")
    public TResult result;
    @GuardedBy("mLock")
    public Exception exception;

    @Override
    public final Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> onSuccessListener) {
        // The entry is enqueued before the completion check, so a completion racing with this call
        // still reaches the new entry, either through this drain or through the setter's drain.
        this.listeners.enqueue(new ListenerHolder<>(executor, onSuccessListener));
        notifyCompletion();
        return this;
    }

    @Override
    public final Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> onSuccessListener) {
        return addOnSuccessListener(com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD, onSuccessListener);
    }

    @Override
    public final Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> onSuccessListener) {
        // The activity argument is not used; the listener runs on the main-thread executor, just
        // as with the plain overload.
        return addOnSuccessListener(com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD, onSuccessListener);
    }

    @Override
    public final Task<TResult> addOnFailureListener(OnFailureListener onFailureListener) {
        return addOnFailureListener(com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD, onFailureListener);
    }

    @Override
    public final Task<TResult> addOnFailureListener(Activity activity, OnFailureListener onFailureListener) {
        return addOnFailureListener(com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD, onFailureListener);
    }

    @Override
    public final Task<TResult> addOnFailureListener(Executor executor, OnFailureListener onFailureListener) {
        this.listeners.enqueue(new FailureListenerRunner(executor, onFailureListener));
        notifyCompletion();
        return this;
    }

    @Override
    public final Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> onCompleteListener) {
        // Unlike the other no-executor overloads, this one uses the app's own DIRECT executor
        // rather than the main-thread executor.
        return addOnCompleteListener(TaskExecutors.DIRECT, onCompleteListener);
    }

    @Override
    public final Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener onCanceledListener) {
        this.listeners.enqueue(new CanceledListenerRunner(executor, onCanceledListener));
        notifyCompletion();
        return this;
    }

    @Override
    public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
        this.listeners.enqueue(new CompleteListenerRunner(executor, onCompleteListener));
        notifyCompletion();
        return this;
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> continueWith(Executor executor, Continuation<TResult, TContinuationResult> continuation) {
        // The child task is returned at once; the queued entry holds it, so the continuation's
        // outcome has a task to land on later.
        TaskImpl taskImpl = new TaskImpl<>();
        this.listeners.enqueue(new ContinueWithListener(executor, continuation, taskImpl));
        notifyCompletion();
        return taskImpl;
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
        return continueWith(TaskExecutors.DIRECT, continuation);
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> continueWithTask(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation) {
        TaskImpl taskImpl = new TaskImpl<>();
        this.listeners.enqueue(new ContinuationListener(executor, continuation, taskImpl));
        notifyCompletion();
        return taskImpl;
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> onSuccessTask(Executor executor, SuccessContinuation<TResult, TContinuationResult> successContinuation) {
        TaskImpl taskImpl = new TaskImpl<>();
        this.listeners.enqueue(new SuccessTaskRunner(executor, successContinuation, taskImpl));
        notifyCompletion();
        return taskImpl;
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> onSuccessTask(SuccessContinuation<TResult, TContinuationResult> successContinuation) {
        return onSuccessTask(TaskExecutors.DIRECT, successContinuation);
    }

    @Override
    public final Exception getException() {
        Exception exception;
        // No completeness check is made, and only the exception setters assign this field, so the
        // result is null while the task is incomplete, after success or after cancellation.
        synchronized (this.lock) {
            exception = this.exception;
        }
        return exception;
    }

    @Override
    public final TResult getResult() {
        TResult tResult;
        synchronized (this.lock) {
            // The checks run in this order: an unfinished task throws IllegalStateException, then
            // a canceled one throws CancellationException, then a stored failure is wrapped in
            // RuntimeExecutionException.
            checkComplete();
            throwIfCanceled();
            if (this.exception != null) {
                throw new RuntimeExecutionException(this.exception);
            }
            tResult = this.result;
        }
        return tResult;
    }

    @Override
    public final <X extends Throwable> TResult getResult(Class<X> cls) throws X {
        TResult tResult;
        synchronized (this.lock) {
            checkComplete();
            throwIfCanceled();
            // Example: a task that failed with an IOException rethrows that same IOException when
            // read with getResult(IOException.class), but wraps it in RuntimeExecutionException
            // when read with getResult(SecurityException.class).
            if (cls.isInstance(this.exception)) {
                throw cls.cast(this.exception);
            } else if (this.exception != null) {
                throw new RuntimeExecutionException(this.exception);
            } else {
                tResult = this.result;
            }
        }
        return tResult;
    }

    @Override
    public final boolean isComplete() {
        boolean z;
        synchronized (this.lock) {
            z = this.complete;
        }
        return z;
    }

    @Override
    public final boolean isSuccessful() {
        boolean z;
        synchronized (this.lock) {
            // A task completed by setResult(null) counts as successful and has a null result.
            z = this.complete && !this.canceled && this.exception == null;
        }
        return z;
    }

    @Override
    public final boolean isCanceled() {
        return this.canceled;
    }

    public final void setResult(TResult tResult) {
        synchronized (this.lock) {
            // A second completion throws IllegalStateException here, while trySetResult returns
            // false instead.
            checkNotComplete();
            this.complete = true;
            this.result = tResult;
        }
        // The drain happens after the lock is released, so this call does not run queued entries
        // while it holds the task's monitor.
        this.listeners.drain(this);
    }

    public final boolean trySetResult(TResult tResult) {
        synchronized (this.lock) {
            // Example: calling trySetException after a successful trySetResult returns false and
            // leaves exception null, so the first outcome stays.
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.result = tResult;
        }
        this.listeners.drain(this);
        return true;
    }

    public final void setException(Exception exception) {
        // Null is rejected before the lock is taken, so a bad argument never marks the task
        // complete.
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.drain(this);
    }

    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.drain(this);
        return true;
    }

    public final boolean trySetCanceled() {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            // Cancellation leaves result and exception unset, so getResult then throws
            // CancellationException and getException returns null.
            this.complete = true;
            this.canceled = true;
        }
        this.listeners.drain(this);
        return true;
    }

    // Runs queued listeners right away when the task has already finished.
    public final void notifyCompletion() {
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        this.listeners.drain(this);
    }

    @GuardedBy("mLock")
    public final void checkComplete() {
        // Preconditions.checkState throws IllegalStateException with this message when the flag is
        // false.
        Preconditions.checkState(this.complete, "Task is not yet complete");
    }

    @GuardedBy("mLock")
    public final void checkNotComplete() {
        Preconditions.checkState(!this.complete, "Task is already complete");
    }

    @GuardedBy("mLock")
    public final void throwIfCanceled() {
        // This reads the volatile flag; every caller in this class invokes it while holding the
        // lock.
        if (this.canceled) {
            throw new CancellationException("Task is already canceled.");
        }
    }
}
