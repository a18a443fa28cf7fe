package app.core;

import kotlinx.coroutines.CoroutineStart;

/**
 * Static entry points that forward directly to CoroutineBuildersImpl.
 */
public final class CoroutineBuilders {
    public static final Job launch(CoroutineScope coroutineScope, CoroutineContext coroutineContext, CoroutineStart coroutineStart,  Function2<? super  CoroutineScope,  ? super Continuation<? super Unit>,  ? extends Object> function2) {
        return CoroutineBuildersImpl.launch(coroutineScope, coroutineContext, coroutineStart, function2);
    }

    public static final <T>  Object withContext(CoroutineContext coroutineContext,  Function2<? super  CoroutineScope,   ? super  Continuation<? super T> ,  ? extends Object> function2,  Continuation<?  super  T>  continuation) {
        return CoroutineBuildersImpl.withContext(coroutineContext, function2, continuation);
    }

    /**
     * mask selects which arguments take their defaults in the implementation.
     */
    public static Job launchWithDefaults(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int mask, Object marker) {
        return CoroutineBuildersImpl.launchWithDefaults(scope, context, start, block, mask, marker);
	}
}
