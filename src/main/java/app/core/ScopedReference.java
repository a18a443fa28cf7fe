package app.core;

/**
 * Base that lazily resolves and caches an intercepted form of itself through
 * the {@link SinkInterceptor} found in its context, and hands it back to that
 * interceptor on release.
 */
public abstract class ScopedReference extends BaseSink {
	/** Context of this instance; checked for null when read. */
	public final NodeContainer context;

	/**
	 * Cached resolved value; {@link ReleasedSink#INSTANCE} once released.
	 */
	public transient Sink2<Object> cachedValue;

	/**
	 * Creates an instance that takes its context from {@code referent}.
	 *
	 * @param referent
	 *            the wrapped reference, may be null
	 */
	public ScopedReference(Sink2<Object> referent) {
		// The context comes from the referent; a null referent gives a null context, which
		// getFormat then rejects.
		this(referent, referent != null ? referent.getFormat() : null);
	}

	/**
	 * @param referent
	 *            the wrapped reference
	 * @param context
	 *            the context of this instance
	 */
	public ScopedReference(Sink2<Object> referent,
			NodeContainer context) {
		super(referent);
		this.context = context;
	}

	/**
	 * Returns the context, which must not be null.
	 */
	@Override
	public NodeContainer getFormat() {
		NodeContainer context = this.context;
		Preconditions2.checkNotNull(context);
		return context;
	}

	/**
	 * Returns the cached value, resolving it first if needed: the context's
	 * {@link SinkInterceptor} is asked to intercept this instance, and this
	 * instance itself is used when there is no interceptor or it returns null.
	 *
	 * @return the resolved {@link Sink2} instance
	 */
	public final Sink2<Object> resolveReference() {
		Sink2<Object> value = cachedValue;
		if (value == null) {
			// Runs only while the cache is null; a missing interceptor or a null result falls back
			// to this instance, so the cache is never left null.
			SinkInterceptor strategy = getFormat().get(SinkInterceptor.KEY);
			value = (strategy != null ? strategy.intercept(this)
					: null);
			if (value == null) {
				value = this;
			}
			// The field is transient, so after deserialization the value is resolved again.
			cachedValue = value;
		}
		return value;
	}

	/**
	 * Hands a cached value other than this instance back to the context's
	 * {@link SinkInterceptor}, then marks the cache as released.
	 */
	@Override
	public void releaseResolved() {
		final Sink2<Object> value;
		// Nothing is handed back when the cache is empty or holds this instance itself.
		if ((value = cachedValue) != null && value != this) {
			NodeContainer.NodeItem strategyItem = getFormat().get(
					SinkInterceptor.KEY);
			// Unlike resolveReference, release requires an interceptor to be present.
			Preconditions2.checkNotNull(strategyItem);
			((SinkInterceptor) strategyItem)
					.release(value);
		}
		// Once released the cache is non-null, so resolveReference returns the released marker
		// instead of resolving again.
		cachedValue = ReleasedSink.INSTANCE;
	}
}
