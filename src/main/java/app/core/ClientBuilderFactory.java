/*
 * Client builder for a Google Play services API that takes no options: buildClient constructs a
 * zah from the context, looper, client settings and the two connection callbacks.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.service.zah;

public final class ClientBuilderFactory extends Api.AbstractClientBuilder<zah, Api.ApiOptions.NoOptions> {
	@Override
	public final zah buildClient(
			Context context,
			Looper looper,
			ClientSettings clientOptions,
			Api.ApiOptions.NoOptions apiOptions,
			GoogleApiClient.ConnectionCallbacks listener,
			GoogleApiClient.OnConnectionFailedListener callbacks) {
		// apiOptions is not passed on, because the NoOptions type carries no settings.
		return new zah(context, looper, clientOptions, listener, callbacks);
	}
}
