/*
 * Declares one check, isValid, reporting whether the implementing object is valid.
 */
package app.core;

public interface Checkable2 {
	public boolean isValid();
}
