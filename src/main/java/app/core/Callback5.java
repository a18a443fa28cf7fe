package app.core;

/**
 * Callback that receives a single value.
 * 
 * @param <T>
 *            The type of parameter that will be passed to the callback method.
 */
public interface Callback5<T> {
	/**
	 * Invoked with a value.
	 * 
	 * @param status
	 *            the value passed to the callback
	 */
	public void accept(T status);
}
