package app.core;

/**
 * Adds only constructors to Component; both build the same state.
 */
public abstract class ComponentBase extends Component {
	public ComponentBase() {
	}

	/** Constructor taking an unused marker argument. */
	public ComponentBase(Marker marker) {
		this();
	}
}
