/*
 * Exposes Kotlin's COROUTINE_SUSPENDED marker, the value a suspending function returns when it
 * suspends.
 */
package app.core;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public class CoroutineUtils extends CoroutineSupport {

    public static final Object getCoroutineSuspended() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

}
