package app.core;

public final class ValueConverter implements Mapper {
	public static final ValueConverter INSTANCE = new ValueConverter();

	public static Mapper getInstance() {
		return INSTANCE;
	}

	@Override
	public Object map(Registry registry) {
		return LibraryInfoComponent.createComponent(registry);
	}
}
