/*
 * Supplies a per-thread Random from a RandomThreadLocal, checking it is non-null before the cast.
 */
package app.core;

import java.util.Random;

public final class ThreadLocalRandomProvider extends RandomSource {
    public final RandomThreadLocal threadLocalRandom = new RandomThreadLocal();

    @Override
    public Random getRandom() {
        Object obj = this.threadLocalRandom.get();
        Preconditions2.checkNotNullExpression(obj, "implStorage.get()");
        return (Random) obj;
    }
}
