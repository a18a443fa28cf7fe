/*
 * Wraps an IBinder as a WindowKey whose equality and hash come from the binder, so two handles
 * around the same binder match as keys.
 */
package app.core;

import android.os.IBinder;

public class BinderHandle implements WindowKey
{
    public final IBinder binder;

    public BinderHandle(IBinder binder)
    {
        this.binder = binder;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof BinderHandle &&
            ((BinderHandle) other).binder.equals(binder);
    }

    @Override
    public int hashCode()
    {
        return binder.hashCode();
    }
}
