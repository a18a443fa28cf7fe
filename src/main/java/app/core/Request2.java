/*
 * Pairs a URL with its parameter map. The map is stored by reference, as given.
 */
package app.core;

import java.util.Map;

public class Request2 {
    public final String url;
    public final Map<String, String> parameters;

    public Request2(String url, Map<String, String> parameters) {
        this.url = url;
        this.parameters = parameters;
    }
}
