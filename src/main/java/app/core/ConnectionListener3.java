package app.core;

/**
 * Extends ApiSpec.ApiClient with four callbacks every implementer must provide.
 */
public interface ConnectionListener3 extends ApiSpec.ApiClient {

    void showPlaybackState(AuthCallback callback);

    void connect();

    void START_STICKY();

    void onAllCollected(com.google.android.gms.common.internal.if_ getExtra, boolean WindowOptions);
}
