package app.core;

/**
 * Supplies the key that identifies the API and options this client belongs to.
 */
public interface ClientProvider<O extends Api.ApiOptions> {

    public abstract ApiKey<O> getApiKey();

}
