/*
 * Adapts Google Play services connection callbacks to a ResultCallback: a successful connection
 * passes its Bundle to onData, and a suspension passes its cause code to onCode.
 */
package app.core;

import android.os.Bundle;

import com.google.android.gms.common.internal.BaseGmsClient;

public final class ConnectionCallbacksAdapter implements BaseGmsClient.BaseConnectionCallbacks {
	public final ResultCallback listener;

	public ConnectionCallbacksAdapter(ResultCallback listener) {
		this.listener = listener;
	}

	@Override
	public final void onConnected(Bundle bundle) {
		this.listener.onData(bundle);
	}

	@Override
	public final void onConnectionSuspended(int i) {
		this.listener.onCode(i);
	}
}
