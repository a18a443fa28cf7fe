/*
 * Adapts a ServiceProxy to the BaseServiceClient2 contract by forwarding the descriptor, the
 * binder-to-interface conversion, the service action and every state change to the delegate field.
 */
package app.core;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public class ServiceClient<T extends IInterface> extends BaseServiceClient2<T> {
	
	public ServiceProxy<T> getDelegate() {
		return delegate;
	}
	
	/**
	 * The constructor leaves this null, so it must be assigned before any override below runs.
	 */
	public ServiceProxy<T> delegate;
	
	@Override
	public String getDescriptor() {
		return delegate.getDescriptor();
	}
	
	@Override
	public T createServiceInterface(IBinder iBinder) {
		return delegate.createServiceInterface(iBinder);
	}
	
	@Override
	public String getServiceAction() {
		return delegate.getServiceAction();
	}
	
	@Override
	public void onStateChanged(int state, T service) {
		delegate.changeState(state, service);
	}
	
	protected ServiceClient() {
		super(null, null, 0, null, null, null);
	}
	
}
