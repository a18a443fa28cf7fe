/*
 * Exposes a length and indexed byte reads; implementations decide the storage.
 */
package app.core;

public interface ItemCollection {
    int size();

    byte byteAt(int index);
}
