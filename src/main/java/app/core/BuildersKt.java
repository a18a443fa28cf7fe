/*
 * Starts coroutines and runs blocks in a changed context. launch merges the scope's context with
 * the given one, picks a lazy or eager coroutine from the start mode and starts it. withContext
 * merges the caller's context with the given one, then picks one of three ways to run the block,
 * and returns either the block's value or the suspended marker.
 */
package app.core;

import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineRunner;

public final class BuildersKt {
    /**
     * Default-argument bridge: bit 0 of i swaps in EmptyContext for the context and bit 1 swaps in
     * DEFAULT for the start mode; e.g. i = 3 replaces both, i = 2 keeps the given context.
     */
    public static BaseListener launch(TaskScope scope, NodeContainer nodeContainer, CoroutineStart coroutineStart, BinaryFunction binaryFunction, int i, Object obj) {
        if ((i & 1) != 0) {
            nodeContainer = EmptyContext.INSTANCE;
        }
        if ((i & 2) != 0) {
            coroutineStart = CoroutineStart.DEFAULT;
        }
        return CoroutineBuilders.launch(scope, nodeContainer, coroutineStart, binaryFunction);
    }

    public static final BaseListener launch(TaskScope scope, NodeContainer nodeContainer, CoroutineStart coroutineStart,
            BinaryFunction<? super TaskScope, ? super Sink2<? super UnitValue>, ? extends Object> binaryFunction) {
        NodeContainer newContext = ContextUtils.newContext(scope, nodeContainer);
        // Lazy start modes get a CoroutineRunner that keeps the block for later; every other mode
        // gets an EagerCoroutine.
        BaseCoroutine coroutine = coroutineStart.isLazy() ? new CoroutineRunner(newContext, binaryFunction) : new EagerCoroutine(newContext, true);
        // The new coroutine is passed as the block's receiver as well as being the object started.
        coroutine.start(coroutineStart, coroutine, binaryFunction);
        return coroutine;
    }

    public static final <T> Object withContext(NodeContainer nodeContainer,
            BinaryFunction<? super TaskScope, ? super Sink2<? super T>, ? extends Object> binaryFunction, Sink2<? super T> sink2) {
        Object threadState;
        Object result;
        NodeContainer format = sink2.getFormat();
        NodeContainer newContext = format.plus(nodeContainer);
        // The merged context is checked once, before any of the three branches runs.
        ContextChecks.ensureActive(newContext);
        // The same context object as the caller's means nothing changed, so the block runs at once
        // in a ScopedCoroutine without dispatching.
        if (newContext == format) {
            ScopedCoroutine scopedCoroutine = new ScopedCoroutine(newContext, sink2);
            result = UndispatchedStarter.startUndispatched(scopedCoroutine, scopedCoroutine, binaryFunction);
        } else {
            Interceptor.Key key = Interceptor.KEY;
            // The contexts differ but use the same interceptor, so the block still runs on the
            // current thread, with thread-context elements switched to the new context while it
            // runs.
            if (Preconditions2.areEqual((Interceptor) newContext.get(key), (Interceptor) format.get(key))) {
                UndispatchedCoroutineTask undispatched = new UndispatchedCoroutineTask(newContext, sink2);
                threadState = ThreadContexts.update(newContext, null);
                try {
                    result = UndispatchedStarter.startUndispatched(undispatched, undispatched, binaryFunction);
                } finally {
                    // Restored in finally so the caller's thread state comes back even when the
                    // block throws.
                    ThreadContexts.restore(newContext, threadState);
                }
            } else {
                // A different interceptor means the block is started through dispatch; getResult
                // then yields either a value or the suspended marker.
                DispatchedCoroutineTask dispatched = new DispatchedCoroutineTask(newContext, sink2);
                dispatched.initParent();
                CancellableStarter.startCancellable(binaryFunction, dispatched, dispatched, null, 4, null);
                result = dispatched.getResult();
            }
        }
        // On suspension the caller's continuation is reported to SuspendProbes before the marker
        // is returned.
        if (result == CoroutineUtils.getCoroutineSuspended()) {
            SuspendProbes.probeSuspended(sink2);
        }
        return result;
    }
}
