/*
 * Abstract base for calls through a GoogleApiClient that yield a result of type R; the constructor
 * ties every call to CommonApi.commonApi.
 */
package app.core;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.service.zah;

public abstract class ApiResultCall<R extends Result>
        extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl<R, zah> {

    public ApiResultCall(GoogleApiClient apiClient) {
        super (CommonApi.commonApi, apiClient);
    }
}
