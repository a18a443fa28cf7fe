/*
 * Guava Ordering that sorts Comparables in descending natural order; reversing it gives plain
 * natural ordering.
 */
package app.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.io.Serializable;

public final class ReverseNaturalOrdering extends Ordering<Comparable> implements Serializable {
   public static final ReverseNaturalOrdering INSTANCE = new ReverseNaturalOrdering();

   @Override
   public int compare(Comparable left, Comparable right) {
      Preconditions.checkNotNull(left);
      // Swapping the operands reverses the order: compare(1, 2) returns 2.compareTo(1), which is
      // positive, so 2 sorts first. A null left argument throws.
      return left == right ? 0 : right.compareTo(left);
   }

   @Override
   public <S extends Comparable> Ordering<S> reverse() {
      return Ordering.natural();
   }

   @Override
   public String toString() {
      return "Ordering.natural().reverse()";
   }
}
