/*
 * Implements BundleStoreApi by passing each call, with its arguments unchanged, to the
 * ThreadConfig given at construction and returning the result as is. It adds no checks, state or
 * threading of its own, so call order between begin and end, and the meaning of the owner, contact
 * and identifier strings, are decided entirely by the delegate.
 */
package app.core;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * Forwards every call to the wrapped {@link ThreadConfig}.
 */

public final class BundleStoreWrapper implements BundleStoreApi {
    /**
     * Set once in the constructor without a null check, so a null delegate surfaces as a
     * NullPointerException on the first forwarded call.
     */
    public final ThreadConfig delegate;

    public BundleStoreWrapper(ThreadConfig delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void begin(String owner) {
        delegate.begin(owner);
    }

    @Override
    public final String getName() {
        return delegate.getName();
    }

    @Override
    public final List<Bundle> getBundles(String owner, String contact) {
        return delegate.getBundles(owner, contact);
    }

    @Override
    public final String getDisplayName() {
        return delegate.getDisplayName();
    }

    @Override
    public final void end(String identifier) {
        delegate.end(identifier);
    }

    @Override
    public final long generateId() {
        return delegate.generateId();
    }

    @Override
    public final void storeBundle(String owner, String contact, Bundle bundle) {
        delegate.storeBundle(owner, contact, bundle);
    }

    @Override
    public final String getInstanceId() {
        return delegate.getInstanceId();
    }

    @Override
    public final Map<String, Object> getValues(String owner, String contact, boolean shallSend) {
        return delegate.getValues(owner, contact, shallSend);
    }

    @Override
    public final void sendBundle(String owner, String contact, Bundle bundle) {
        delegate.sendBundle(owner, contact, bundle);
    }

    @Override
    public final String getOrigin() {
        return delegate.getOrigin();
    }

    @Override
    public final void setBundle(Bundle bundle) {
        delegate.setBundle(bundle);
    }

    @Override
    public final int getCount(String id) {
        return delegate.getCount(id);
    }
}
