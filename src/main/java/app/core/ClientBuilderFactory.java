package app.core;

import android.content.Context;
import android.os.Looper;

public final class ClientBuilderFactory extends Api.ClientBuilder {
	@Override
	public final Api.ApiClient buildClient(
			Context context,
			Looper looper,
			ClientOptions clientOptions,
			Object apiOptions,
			ApiClient.ConnectionFailedListener listener,
			ApiClient.ConnectionCallbacks callbacks) {
		// The apiOptions argument is not passed to the client.
		return new ApiData(context, looper, clientOptions, listener, callbacks);
	}
}
