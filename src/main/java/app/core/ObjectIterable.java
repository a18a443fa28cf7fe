package app.core;

import java.util.Iterator;

/**
 * Keeps no state; each iterator() call delegates to EmptyEntries.emptyIterator().
 */
public final class ObjectIterable implements Iterable<Object> {
  @Override
  public final Iterator<Object> iterator() {
    return EmptyEntries.emptyIterator();
  }
}
