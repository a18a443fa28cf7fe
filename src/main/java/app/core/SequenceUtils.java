package app.core;

import java.util.Iterator;

public class SequenceUtils extends SequenceBase {
	/**
	 * Returns a sequence over the values of the given iterator that can be iterated only once.
	 */
	public static final <T> Sequence<T> asSequence(Iterator<? extends T> iterator){
		    Preconditions2.checkParameterNotNull(iterator,"$this$asSequence");
		    return constrainOnce((new Sequence<T>(){
				@Override
				public Iterator<T> iterator() {
					return (Iterator<T>) iterator;
				}
			
		}));
	}
	/**
	 * Returns a sequence which wraps the given sequence and ensures that it can be iterated only once.
	 *
	 * If the sequence is already constrained to once-only iteration, it is returned as is.
	 */
	public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> sequence){
	    Preconditions2.checkParameterNotNull(sequence,"$this$constrainOnce");
	    // Wrapping an already constrained sequence again would only add a layer, so it is returned
	    // unchanged.
	    return ((Sequence<T>)(sequence instanceof ConstrainedSequence?sequence:(new ConstrainedSequence<T>(sequence))));
	}

}
