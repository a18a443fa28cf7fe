/*
 * Callbacks that report a failed ConnectionResult or deliver an account accessor with its resolved
 * scopes.
 */
package app.core;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;

import java.util.Set;

public interface ConnectionListener2 {
    void onConnectionFailed(ConnectionResult result);

    void onScopesResolved(com.google.android.gms.common.internal.IAccountAccessor iface, Set<Scope> set);
}
