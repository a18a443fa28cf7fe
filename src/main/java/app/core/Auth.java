/*
 * Wires up the proxy API statically: a registry key and a ProxyClientBuilder are combined into one
 * Api named "Auth.PROXY_API", next to a shared placeholder message listener.
 */
package app.core;

public final class Auth {
    public static final Api.Registry<ProxyOptions> CLIENT_KEY = new Api.Registry<>();
    public static final Api.ClientBuilder<ProxyOptions, ApiClientHolder> CLIENT_BUILDER = new ProxyClientBuilder();
    /**
     * Static fields initialize in textual order, so CLIENT_KEY and CLIENT_BUILDER must stay above
     * this line or null would be passed.
     */
    public static final Api<ApiClientHolder> PROXY_API =
            new Api<>("Auth.PROXY_API", CLIENT_BUILDER, CLIENT_KEY);
    public static final MessageListener MESSAGE_LISTENER = new PlaceholderImpl();
}
