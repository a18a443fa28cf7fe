/*
 * Lets an implementer expose the ApiKey for its options type O.
 */
package app.core;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;

public interface ClientProvider<O extends Api.ApiOptions> {

    public abstract ApiKey<O> getApiKey();

}
