/*
 * Supplies a java.util.Random; each subclass decides which instance it returns.
 */
package app.core;

import java.util.Random;

public abstract class RandomSource {
    public abstract Random getRandom();
}
