package app.core;

public final class CommonApi {

    public static final Api.Registry<ApiData> apiRegistry = new Api.Registry<>();

    public static final Api.ClientBuilder<ApiData, Api.ApiOptions.Response2> apiFactory = new ClientBuilderFactory();

    /**
     * Static fields initialize in textual order, so apiFactory and apiRegistry must stay declared
     * above this field.
     */
    public static final Api<Api.ApiOptions.Response2> commonApi = new Api<>(
            "Common.API",
            CommonApi.apiFactory,
            CommonApi.apiRegistry);

    public static final StatusOperation apiHandle = new RevokeAccountCall();
}
