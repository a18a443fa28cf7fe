/*
 * Stateless Google API options type declaring that no options are required.
 */
package app.core;

import com.google.android.gms.common.api.Api;

public final class ApiClientHolder implements Api.ApiOptions.NotRequiredOptions, Api.ApiOptions {
}
