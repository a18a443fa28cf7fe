/*
 * Callback that receives a string together with an Android Bundle.
 */
package app.core;

import android.os.Bundle;

public interface BundleCallback {

    void onBundle(String does, Bundle data);

}
