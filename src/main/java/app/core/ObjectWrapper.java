/*
 * Binder interface under the object-wrapper descriptor; Stub turns an IBinder into an
 * ObjectWrapper, returning the local object when it lives in this process and a Proxy otherwise.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface
{
    public static class Stub extends com.google.android.gms.internal.common.zzb implements ObjectWrapper
    {
        public Stub()
        {
            super( "com.google.android.gms.dynamic.IObjectWrapper" );
        }

        public static ObjectWrapper asInterface( IBinder binder )
        {
            ObjectWrapper wrapper;
            // A null binder yields null.
            if (binder != null) {
                // This succeeds only when the binder's owner in this process registered the same
                // descriptor.
                IInterface localInterface = binder.queryLocalInterface( "com.google.android.gms.dynamic.IObjectWrapper" );
                if ((localInterface instanceof ObjectWrapper)) {
                    wrapper = ((ObjectWrapper) localInterface);
                } else {
                    // Calls on the proxy go over the binder to the other side.
                    wrapper = new ObjectWrapper.Stub.Proxy( binder );
                }
            } else {
                wrapper = null;
            }
            return wrapper;
        }

        public static final class Proxy extends BinderProxy2 implements ObjectWrapper {

            public Proxy(IBinder binder) {
                // Uses the same descriptor as the stub, so both ends agree on the interface token.
                super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
            }
        }
    }
}
