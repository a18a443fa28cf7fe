/*
 * Abstract coroutine dispatcher that can also be closed. DefaultResourceFactory is a polymorphic
 * context key under CoroutineDispatcher.Key: it uses ResourceCast to pull a ClosableResource out
 * of a context element and yields null for any other dispatcher.
 */
package app.core;

import java.io.Closeable;

import kotlin.coroutines.AbstractCoroutineContextKey;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.CoroutineDispatcher;

public abstract class ClosableResource extends CoroutineDispatcher implements Closeable {
    static {
        new DefaultResourceFactory(null);
    }
    public static final class DefaultResourceFactory extends AbstractCoroutineContextKey<CoroutineDispatcher, ClosableResource> {
        public DefaultResourceFactory() {
            // Base key and cast function together let a lookup by this key match only
            // ClosableResource dispatchers.
            super(CoroutineDispatcher.Key, ResourceCast.INSTANCE);
        }
        public DefaultResourceFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
