/*
 * Network helper built on FeatureBase. isNetworkAvailable asks the system connectivity service
 * whether an active network is connected. openHttpConnection returns an HttpURLConnection with
 * fixed timeouts, no default caching and no automatic redirects. Below KitKat, HTTPS connections
 * get a socket factory that wraps the platform default; from KitKat on the default is left as it
 * is.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class NetworkConnector extends FeatureBase {

    /**
     * Null from KitKat on, so openHttpConnection skips setSSLSocketFactory there.
     */
    public final SSLSocketFactory sslSocketFactory = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            ? new DelegatingSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory())
            : null;

    public NetworkConnector(StorageSource hint) {
        super(hint);
    }

    @Override
    public final boolean onInitialize() {
        return false;
    }

    public final boolean isNetworkAvailable() {
        checkInitialized();

        Context appContext = source.getContext();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        // A missing service or a SecurityException, for example when the network-state permission
        // is absent, leaves activeNetwork null, and the method returns false.
        if (connectivityManager != null) {
            try {
                activeNetwork = connectivityManager.getActiveNetworkInfo();
            } catch (SecurityException ignored) {
            }
        }

        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    public final HttpURLConnection openHttpConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // URLs whose connection is not HTTP, such as file URLs, are rejected with IOException.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Failed to obtain HTTP connection");
        }
        if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
        // setDefaultUseCaches changes the default for URLConnections created afterwards, not just
        // for this one.
        httpURLConnection.setDefaultUseCaches(false);
        // The getConfig results are discarded, so the timeouts stay fixed at 60 and 61 seconds.
        source.getConfig();
        httpURLConnection.setConnectTimeout(60_000);
        source.getConfig();
        httpURLConnection.setReadTimeout(61_000);
        // Redirects are not followed, so 3xx responses reach the caller unchanged.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setDoInput(true);
        return httpURLConnection;
    }
}
