/*
 * Chains field-by-field comparisons: a chain starts at EQUAL (through zero or equal), and each
 * compare call is evaluated only while the result is still undecided. The first nonzero outcome
 * becomes LESS or GREATER, which return themselves from every later call. getValue at the end
 * reads the stored result, -1, 0 or 1 for the shared instances, so earlier calls in a chain take
 * priority over later ones.
 */
package app.core;

import com.google.common.primitives.Booleans;
import com.google.common.primitives.Ints;

import java.util.Comparator;

public abstract class Comparison {
    public static final Comparison EQUAL = new Comparison() {
        // Maps a comparison result to LESS, GREATER or this undecided instance.
        public Comparison fromSign(int i) {
            return i < 0 ? Comparison.less() : i > 0 ? Comparison.greater() : Comparison.equal();
        }

        @Override
        public Comparison compareBooleanFalseFirst(boolean left, boolean right) {
            // Booleans.compare puts false before true, so (false, true) gives LESS.
            return fromSign(Booleans.compare(left, right));
        }

        @Override
        public Comparison compareBooleanTrueFirst(boolean left, boolean right) {
            // The arguments are swapped to put true first: (true, false) compares false with true
            // and gives LESS.
            return fromSign(Booleans.compare(right, left));
        }

        @Override
        public int getValue() {
            return 0;
        }

        @Override
        public Comparison compareInts(int left, int right) {
            return fromSign(Ints.compare(left, right));
        }

        @Override
        public <T> Comparison compareUsing(T left, T right, Comparator<T> comparator) {
            // Only the sign of the comparator's result matters, so a return of -42 still becomes
            // LESS.
            return fromSign(comparator.compare(left, right));
        }
    };
    public static final Comparison LESS = new FixedResult(-1);
    public static final Comparison GREATER = new FixedResult(1);

    public static Comparison less() {
        return LESS;
    }

    public static Comparison equal() {
        return EQUAL;
    }

    public static Comparison greater() {
        return GREATER;
    }

    public static Comparison zero() {
        return EQUAL;
    }

    public abstract Comparison compareBooleanFalseFirst(boolean left, boolean right);

    public abstract Comparison compareBooleanTrueFirst(boolean left, boolean right);

    public abstract Comparison compareInts(int left, int right);

    public abstract <T> Comparison compareUsing(T left, T right, Comparator<T> comparator);

    public abstract int getValue();

    /**
     * Decided state of a chain: it stores the result for getValue and ignores the operands of
     * every compare call, though Java still evaluates the argument expressions before each call.
     */
    public static final class FixedResult extends Comparison {
        public final int value;

        public FixedResult(int result) {
            this.value = result;
        }

        @Override
        public int getValue() {
            return this.value;
        }

        @Override
        public Comparison compareInts(int left, int right) {
            return this;
        }

        @Override
        public <T> Comparison compareUsing(T left, T right, Comparator<T> comparator) {
            return this;
        }

        @Override
        public Comparison compareBooleanFalseFirst(boolean left, boolean right) {
            return this;
        }

        @Override
        public Comparison compareBooleanTrueFirst(boolean left, boolean right) {
            return this;
        }
    }

    public Comparison() {
    }
}
