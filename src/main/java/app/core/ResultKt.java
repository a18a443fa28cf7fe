/*
 * Java helpers for Kotlin's Result encoding. failure wraps a non-null throwable in Result.Failure,
 * and throwOnFailure rethrows the stored throwable, checked ones included, through sneakyThrow,
 * whose unchecked cast is erased so nothing has to be declared. Any other value passes without
 * effect.
 */
package app.core;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

public final class ResultKt {
    public static final Object failure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }


    public static final void throwOnFailure(Object result) {
        if (result instanceof Result.Failure) {
            throw ResultKt.<RuntimeException>sneakyThrow(((Result.Failure) result).exception);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
