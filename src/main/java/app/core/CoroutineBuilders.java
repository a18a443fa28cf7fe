/*
 * Passes coroutine launch and context-switch requests straight to kotlinx's BuildersKt.
 */
package app.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Static entry points that forward directly to BuildersKt.
 */
public final class CoroutineBuilders {
    public static final Job launch(CoroutineScope coroutineScope, CoroutineContext coroutineContext, CoroutineStart coroutineStart,  Function2<? super  CoroutineScope,  ? super Continuation<? super Unit>,  ? extends Object> function2) {
        return BuildersKt.launch(coroutineScope, coroutineContext, coroutineStart, function2);
    }

    /**
     * Takes an explicit Continuation and returns Object, following Kotlin's calling convention for
     * suspending functions.
     */
    public static final <T>  Object withContext(CoroutineContext coroutineContext,  Function2<? super  CoroutineScope,   ? super  Continuation<? super T> ,  ? extends Object> function2,  Continuation<?  super  T>  continuation) {
        return BuildersKt.withContext(coroutineContext, function2, continuation);
    }

    /**
     * Default-argument form of launch. Bit 1 of mask replaces the context with
     * EmptyCoroutineContext and bit 2 replaces start with CoroutineStart.DEFAULT. For example,
     * mask 3 uses both defaults, mask 0 keeps both arguments, and marker is ignored.
     */
    public static Job launchWithDefaults(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int mask, Object marker) {
        return BuildersKt.launch(scope, (mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 2) != 0 ? CoroutineStart.DEFAULT : start, block);
	}
}
