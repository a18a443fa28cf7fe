package kotlin.coroutines.jvm.internal;

import app.core.Preconditions2;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;

/**
 * Base that lazily resolves and caches an intercepted form of itself through
 * the {@link ContinuationInterceptor} found in its context, and hands it back to that
 * interceptor on release.
 */
public abstract class ScopedReference extends BaseContinuationImpl {
	/** Context of this instance; checked for null when read. */
	public final CoroutineContext context;

	/**
	 * Cached resolved value; {@link CompletedContinuation#INSTANCE} once released.
	 */
	public transient Continuation<Object> cachedValue;

	/**
	 * Creates an instance that takes its context from {@code referent}.
	 *
	 * @param referent
	 *            the wrapped reference, may be null
	 */
	public ScopedReference(Continuation<Object> referent) {
		// The context comes from the referent; a null referent gives a null context, which
		// getContext then rejects.
		this(referent, referent != null ? referent.getContext() : null);
	}

	/**
	 * @param referent
	 *            the wrapped reference
	 * @param context
	 *            the context of this instance
	 */
	public ScopedReference(Continuation<Object> referent,
			CoroutineContext context) {
		super(referent);
		this.context = context;
	}

	/**
	 * Returns the context, which must not be null.
	 */
	@Override
	public CoroutineContext getContext() {
		CoroutineContext context = this.context;
		Preconditions2.checkNotNull(context);
		return context;
	}

	/**
	 * Returns the cached value, resolving it first if needed: the context's
	 * {@link ContinuationInterceptor} is asked to intercept this instance, and this
	 * instance itself is used when there is no interceptor or it returns null.
	 *
	 * @return the resolved {@link Continuation} instance
	 */
	public final Continuation<Object> resolveReference() {
		Continuation<Object> value = cachedValue;
		if (value == null) {
			// Runs only while the cache is null; a missing interceptor or a null result falls back
			// to this instance, so the cache is never left null.
			ContinuationInterceptor strategy = getContext().get(ContinuationInterceptor.Key);
			value = (strategy != null ? strategy.interceptContinuation(this)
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
	 * {@link ContinuationInterceptor}, then marks the cache as released.
	 */
	@Override
	public void releaseIntercepted() {
		final Continuation<Object> value;
		// Nothing is handed back when the cache is empty or holds this instance itself.
		if ((value = cachedValue) != null && value != this) {
			CoroutineContext.Element strategyItem = getContext().get(
					ContinuationInterceptor.Key);
			// Unlike resolveReference, release requires an interceptor to be present.
			Preconditions2.checkNotNull(strategyItem);
			((ContinuationInterceptor) strategyItem)
					.releaseInterceptedContinuation(value);
		}
		// Once released the cache is non-null, so resolveReference returns the released marker
		// instead of resolving again.
		cachedValue = CompletedContinuation.INSTANCE;
	}
}
