/*
 * Two-argument function type that also counts as a Kotlin Function.
 */
package app.core;

import kotlin.Function;

public interface BinaryFunction<P1, P2, R> extends Function<R> {
    R apply(P1 first, P2 second);
}
