/*
 * Forwards an edge-effect pull to the two-argument onPull on API 21 and later, and drops the
 * displacement on older releases.
 */
package app.core;

import android.os.Build;
import android.widget.EdgeEffect;

/**
 * Helper for accessing features of {@link EdgeEffect}.
 */
public final class EdgeEffectCompat {

    public static void pull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 21) {
            edgeEffect.onPull(deltaDistance, displacement);
        } else {
            edgeEffect.onPull(deltaDistance);
        }
    }
}
