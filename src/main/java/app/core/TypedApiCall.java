/*
 * Base for API calls; each call is bound to ApiConstants.CLIENT_KEY and the given client.
 */
package app.core;

public abstract class TypedApiCall<R extends StatusResult> extends com.google.android.gms.common.api.internal.do_<R, ApiResult> {

    public TypedApiCall(ApiClient client) {
        super(ApiConstants.CLIENT_KEY, client);
    }

}
