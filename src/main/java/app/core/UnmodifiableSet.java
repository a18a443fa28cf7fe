/*
 * Set base that refuses changes; subclasses supply iteration and size. clear and remove throw only
 * when they would change the set, so no-op calls succeed.
 */
package app.core;

import java.util.AbstractSet;

/**
 * A subclass of {@link AbstractSet} that may not be modified.
 */
public abstract class UnmodifiableSet<E> extends AbstractSet<E>
{

  @Override
  public boolean add(E object) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    if (!isEmpty()) {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public boolean remove(Object object) {
    if (contains(object)) {
      throw new UnsupportedOperationException();
    }
    return false;
  }
}
