/*
 * Declares the single hand-back call; what reuse means is left to each implementer.
 */
package app.core;

/**
 * A key that can be handed back for reuse once its map no longer needs it.
 */
public interface Recyclable {
    void recycle();
}
