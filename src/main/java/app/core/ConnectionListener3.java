/*
 * Extends Api.Client with four void methods: two take no arguments, one takes a zae, and one takes
 * an IAccountAccessor with a flag.
 */
package app.core;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.signin.internal.zae;

public interface ConnectionListener3 extends Api.Client {

    void showPlaybackState(zae callback);

    void connect();

    void START_STICKY();

    void onAllCollected(IAccountAccessor getExtra, boolean WindowOptions);
}
