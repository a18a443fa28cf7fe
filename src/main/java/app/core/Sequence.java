package app.core;

import java.util.Iterator;

/** A source of elements that can be iterated. */
public interface Sequence<T> {
   /**
    * Implementations decide whether repeated calls start from the first element.
    */
   Iterator<T> iterator();
}
