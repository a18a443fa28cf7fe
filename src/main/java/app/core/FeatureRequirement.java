package app.core;

import com.google.android.gms.common.Feature;

/**
 * Subclasses report the features a client needs and whether it is compatible.
 */
public abstract class FeatureRequirement extends RemoteStatusMapper {

    public FeatureRequirement(int requestCode) {
        super(requestCode);
    }

    public abstract Feature[] getRequiredFeatures(ApiManager.ApiClientState<?> apiManagerApi);

    public abstract boolean isCompatible(ApiManager.ApiClientState<?> apiManagerApi);
}
