package app.core;

import java.util.Map;

public class RequestFactory {
    /**
     * Constructs a request instance with the specified request url and parameters
     * @param requestUrl the requestUrl to used to construct the request
     * @param parameters the parameters to use at creating the request
     */
    public Request2 createRequest(String requestUrl, Map<String, String> parameters) {
        // Builds a new Request2 on every call, with the parameters passed as given.
        return new Request2(requestUrl, parameters);
    }
}
