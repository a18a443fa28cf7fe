/*
 * Converts between a raw completion state, where a failure is a CompletedExceptionally, and a
 * Result-style value built through Result2 and ResultFailures, in both directions. When DebugKt
 * reports stack-trace recovery enabled and the continuation is a StackFrameSource, the throwable
 * first goes through recoverStackTrace.
 */
package app.core;

public final class CoroutineResultsKt {
    public static final <T> Object recoverResult(Object result, Sink2<? super T> uCont) {
        if (result instanceof CompletedExceptionally) {
            Throwable cause = ((CompletedExceptionally) result).cause;
            result = ResultFailures.createFailure(DebugKt.isStackTraceRecoveryEnabled() && uCont instanceof StackFrameSource ? StackTraceRecoveryKt.recoverStackTrace(cause, (StackFrameSource) uCont) : cause);
        }
        return Result2.wrap(result);
    }

    public static final <T> Object attachCompletionHandler(Object obj, Mapper2<? super Throwable, Unit> handler) {
        Throwable exception = Result2.exceptionOrNull(obj);
        // A failure always becomes a CompletedExceptionally. A success is paired with the handler
        // in a CompletionResult, or returned as is when there is no handler.
        return exception == null ? handler != null ? new CompletionResult(obj, handler) : obj : new CompletedExceptionally(exception, false, 2, null);
    }

    public static Object attachCompletionHandlerDefault(Object obj, Mapper2 mapper2, int i, Object obj2) {
        // Bit 0 of the mask means the handler was omitted, so it becomes null.
        if ((i & 1) != 0) {
            mapper2 = null;
        }
        return CoroutineResultsKt.attachCompletionHandler(obj, mapper2);
    }

    public static final <T> Object toSafeResult(Object obj, Continuation<?> continuation) {
        Throwable exception = Result2.exceptionOrNull(obj);
        return exception != null ? new CompletedExceptionally(DebugKt.isStackTraceRecoveryEnabled() && continuation instanceof StackFrameSource ? StackTraceRecoveryKt.recoverStackTrace(exception, (StackFrameSource) continuation) : exception, false, 2, null) : obj;
    }
}
