/*
 * Declares a read-only view of thirty-five values: thirty-two getters return long and three return
 * String. It has no default methods, so every implementation must supply all of them.
 */
package app.core;

/**
 * Read-only set of long values and three string values.
 */
public interface KeywordStats {
	public abstract long getAbstractValue();

	public abstract long getBreakValue();

	public abstract long getCaseValue();

	public abstract long getCatchValue();

	/**
	 * One of only three String getters, with getForName and getPublicName; every other getter
	 * returns long.
	 */
	public abstract String getClassName();

	public abstract long getConstValue();

	public abstract long getContinueValue();

	public abstract long getDefaultValue();

	public abstract long getDoValue();

	public abstract long getElseValue();

	public abstract long getExtendsValue();

	public abstract long getFinalValue();

	public abstract long getFinallyValue();

	public abstract String getForName();

	public abstract long getGotoValue();

	public abstract long getIfValue();

	public abstract long getImportValue();

	public abstract long getInterfaceValue();

	public abstract long getNativeValue();

	public abstract long getNewValue();

	public abstract long getPackageValue();

	public abstract long getPrivateValue();

	public abstract long getProtectedValue();

	public abstract String getPublicName();

	public abstract long getReturnValue();

	public abstract long getStaticValue();

	public abstract long getStrictfpValue();

	public abstract long getSuperValue();

	public abstract long getSwitchValue();

	public abstract long getThisValue();

	public abstract long getThrowValue();

	public abstract long getThrowsValue();

	public abstract long getTryValue();

	public abstract long getVolatileValue();

	public abstract long getWhileValue();
}
