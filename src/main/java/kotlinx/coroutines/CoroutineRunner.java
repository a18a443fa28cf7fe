/*
 * Prepares a coroutine block when constructed and starts it only from onStart, passing this object
 * both as the block's receiver scope and as its completion continuation.
 */
package kotlinx.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.intrinsics.CancellableKt;

public final class CoroutineRunner extends StandaloneCoroutine {
    /**
     * Holds the prepared block, which stays idle until onStart resumes it.
     */
    public final Continuation<Unit> continuation;

    public CoroutineRunner(
            CoroutineContext parentContext,
            Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
        super(parentContext, false);
        // Created unintercepted up front, so the block runs only when onStart schedules it
        // cancellably.
        continuation = IntrinsicsKt.createCoroutineUnintercepted(block, this, this);
    }

    @Override
    public void onStart() {
        CancellableKt.startCoroutineCancellable(continuation, this);
    }
}
