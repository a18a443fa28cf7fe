/*
 * Singleton function that serves as the cast step of ClosableResource's context key: it returns a
 * context element as a ClosableResource if it is one, and null otherwise.
 */
package app.core;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ResourceCast extends Lambda<ClosableResource> implements Function1<CoroutineContext.Element, ClosableResource> {
    public static final ResourceCast INSTANCE = new ResourceCast();

    public ResourceCast() {
        // One means the function takes a single argument.
        super(1);
    }

    @Override
    public final ClosableResource invoke(CoroutineContext.Element data) {
        return data instanceof ClosableResource ? (ClosableResource) data : null;
    }
}
