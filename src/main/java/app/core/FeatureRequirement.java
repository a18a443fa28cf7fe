/*
 * Passes a request code to zai and requires subclasses to report, for a given zabq, the Features
 * they need and whether they are compatible.
 */
package app.core;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.zabq;
import com.google.android.gms.common.api.internal.zai;

public abstract class FeatureRequirement extends zai {

    public FeatureRequirement(int requestCode) {
        super(requestCode);
    }

    public abstract Feature[] getRequiredFeatures(zabq apiManagerApi);

    public abstract boolean isCompatible(zabq apiManagerApi);
}
