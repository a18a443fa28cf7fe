/*
 * A shared, stateless component factory whose create call passes the container straight to
 * LibraryInfoComponent.createComponent and returns its result.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class ValueConverter implements ComponentFactory {
	/**
	 * Holds no state, so this one instance serves every caller of getInstance.
	 */
	public static final ValueConverter INSTANCE = new ValueConverter();

	public static ComponentFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public Object create(ComponentContainer registry) {
		return LibraryInfoComponent.createComponent(registry);
	}
}
