package app.core;

public final class CoroutineRunner extends StandaloneCoroutine {
    public final Continuation<Unit> continuation;

    public CoroutineRunner(
            CoroutineContext parentContext,
            Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
        super(parentContext, false);
        // Created unintercepted up front, so the block runs only when onStart schedules it
        // cancellably.
        continuation = CoroutineIntrinsics.createCoroutineUnintercepted(block, this, this);
    }

    @Override
    public void onStart() {
        CancellableStarter.startCoroutineCancellable(continuation, this);
    }
}
