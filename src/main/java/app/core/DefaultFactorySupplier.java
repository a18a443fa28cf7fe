package app.core;

public final class DefaultFactorySupplier implements Supplier {

	public static final Supplier INSTANCE = new DefaultFactorySupplier();

	@Override
	public final Object get() {
		// Reading the field makes its holder class initialize first.
		ValueHolder<Long> holder = ValueHolders.LONG_VALUE;
		// Delegates on each call; the result is not cached here.
		return Factory.create();
	}
}
