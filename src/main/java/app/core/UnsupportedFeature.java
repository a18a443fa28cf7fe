/*
 * A feature whose availability check always reports false.
 */
package app.core;

/**
 * Unsupported features.
 */
public class UnsupportedFeature extends BaseFeature {
	
	@Override
	public boolean isAvailable() {
		return false;
	}
}
