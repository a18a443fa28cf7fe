package app.core;

/**
 * Each call computes a new value; nothing is cached.
 */
public final class DefaultValueSupplier implements Supplier {

	public static final Supplier INSTANCE = new DefaultValueSupplier();

	@Override
	public final Object get() {
		// Reading the field makes its holder class initialize first.
		ValueHolder<Long> holder = ValueHolders.LONG_VALUE;
		return TimeUtils.now();
	}
}
