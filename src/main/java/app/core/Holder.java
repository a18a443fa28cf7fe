package app.core;

/**
 * Empty generic base class.
 */
public abstract class Holder<E> {
}
