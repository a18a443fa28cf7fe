package app.core;

public abstract class ApiResultCall<R extends ApiResult>
        extends com.google.android.gms.common.api.internal.do_<R, ApiData> {

    public ApiResultCall(ApiClient apiClient) {
        // Every call is bound to CommonApi.commonApi and the given client.
        super (CommonApi.commonApi, apiClient);
    }
}
