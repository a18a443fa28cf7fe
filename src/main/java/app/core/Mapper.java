/*
 * Turns a Registry into a value of type T; with a single method, it can be written as a lambda.
 */
package app.core;

public interface Mapper<T> {
	T map(Registry registry);
}
