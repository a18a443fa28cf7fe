/*
 * Interface whose default method returns an empty array of ad overlay views.
 */
package app.core;

import android.view.View;

public interface AdOverlayProvider {

    @Deprecated
    default View[] getAdOverlayViews() {
        return new View[0];
    }
}
