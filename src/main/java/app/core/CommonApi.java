/*
 * Static registration of a Play services API that takes no options, plus one shared handle for a
 * status operation.
 */
package app.core;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.service.zah;

public final class CommonApi {

    public static final Api.ClientKey<zah> apiRegistry = new Api.ClientKey<>();

    public static final Api.AbstractClientBuilder<zah, Api.ApiOptions.NoOptions> apiFactory = new ClientBuilderFactory();

    /**
     * Static fields initialize in text order, so the builder and key must stay declared above this
     * line or they would be null here.
     */
    public static final Api<Api.ApiOptions.NoOptions> commonApi = new Api<>(
            "Common.API",
            CommonApi.apiFactory,
            CommonApi.apiRegistry);

    public static final StatusOperation apiHandle = new RevokeAccountCall();
}
