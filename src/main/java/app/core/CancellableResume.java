/*
 * Resumes a continuation with a value by dispatching it, queuing it on this thread's unconfined
 * event loop, or running it inline. Only a DispatchedContinuationImpl takes these paths; any other
 * continuation is resumed directly. On the dispatch and queue paths the state and resume mode are
 * stored on the continuation before the handoff. UNDEFINED is a shared marker exposed through
 * getUndefined.
 */
package app.core;

import java.util.concurrent.CancellationException;

public final class CancellableResume {

    public static final MarkerSymbol UNDEFINED = new MarkerSymbol("UNDEFINED");

    static {
        new MarkerSymbol("REUSABLE_CLAIMED");
    }

    public static final MarkerSymbol getUndefined() {
        return UNDEFINED;
    }

    // Bit 2 of flags means onCancellation was left out by the caller.
    public static void resumeCancellable(ContinuationHandle continuation, Object value, UnaryFunction onCancellation, int flags, Object ignored) {
        if ((flags & 2) != 0) {
            onCancellation = null;
        }
        resumeImpl(continuation, value, onCancellation);
    }

    public static final <T> void resumeImpl(
            ContinuationHandle<? super T> continuation,
            Object value,
            UnaryFunction<? super Throwable, UnitValue> onCancellation
    ) {
        if (continuation instanceof DispatchedContinuationImpl) {
            DispatchedContinuationImpl cancellableContinuation = (DispatchedContinuationImpl) continuation;
            // The value and onCancellation are merged into one state object that the dispatch,
            // queue and cancellation paths use.
            Object resultState = CompletionStates.toState(value, onCancellation);

            // pendingState and resumeMode are set before dispatch is called, so they are already
            // in place when the continuation is handed over.
            if (cancellableContinuation.dispatcher.isDispatchNeeded(cancellableContinuation.getContext())) {
                cancellableContinuation.pendingState = resultState;
                cancellableContinuation.resumeMode = 1;
                cancellableContinuation.dispatcher.dispatch(cancellableContinuation.getContext(), cancellableContinuation);

            } else {

                DebugChecks.check();

                EventLoopBase eventLoop = LocalEventLoop.INSTANCE.getEventLoop();

                // If an unconfined loop is already running on this thread, the continuation is
                // queued on it instead of running nested inside the current call.
                if (eventLoop.isUnconfinedLoopActive()) {
                    cancellableContinuation.pendingState = resultState;
                    cancellableContinuation.resumeMode = 1;
                    eventLoop.dispatchUnconfined(cancellableContinuation);
                } else {
                    // The use count is raised for the inline run and lowered in finally, even when
                    // the resume throws, so it stays balanced.
                    eventLoop.incrementUseCount(true);
                    try {
                        boolean cancelled = false;
                        JobHandle job = cancellableContinuation.getContext().get(JobHandle.KEY);
                        // If the context holds a job that is no longer active, the completed state
                        // is cancelled with the job's cause, and the continuation resumes with a
                        // failure carrying that cause instead of the value.
                        if (job != null && !job.isActive()) {
                            CancellationException cause = job.getCancellationException();
                            cancellableContinuation.cancelCompletedResult(resultState, cause);

                            Result2.Companion box = Result2.COMPANION;
                            cancellableContinuation.resumeWith(
                                    Result2.of(ResultKt.createFailure(cause))
                            );
                            cancelled = true;
                        }

                        if (!cancelled) {
                            Object ordinaryValue = value;
                            ExecutionContext ctx = cancellableContinuation.getContext();
                            // The thread context is switched for the resume and restored in
                            // finally even if the resumed code throws.
                            Object updatedCtx = ThreadContextUtil.updateThreadContext(ctx, cancellableContinuation.countOrElement);

                            try {
                                cancellableContinuation.continuation.resumeWith(ordinaryValue);
                            } finally {
                                ThreadContextUtil.restoreThreadContext(ctx, updatedCtx);
                            }
                        }

                        // Runs each unconfined event queued during the resume until
                        // processUnconfinedEvent returns false.
                        while (eventLoop.processUnconfinedEvent()) {
                            // process event queue
                        }

                    } catch (Throwable t) {
                        // Any throwable from the inline path, including the drain loop, goes to
                        // handleFatalException rather than to the caller.
                        cancellableContinuation.handleFatalException(t, null);
                    } finally {
                        eventLoop.decrementUseCount(true);
                    }
                }
            }

        } else {
            // Here the raw value is passed on and onCancellation plays no part.
            continuation.resumeWith(value);
        }
    }
}
