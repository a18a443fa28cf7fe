package app.core;

import java.lang.Iterable;
import java.util.Collections;
import java.util.Iterator;

/**
 * Keeps no state; each iterator() call delegates to Collections.emptyIterator().
 */
public final class ObjectIterable implements Iterable<Object> {
  @Override
  public final Iterator<Object> iterator() {
    return Collections.emptyIterator();
  }
}
