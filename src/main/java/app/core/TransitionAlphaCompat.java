/*
 * Sets and reads a view's alpha through the transition-alpha methods when the runtime has them,
 * and falls back to plain alpha otherwise. The first NoSuchMethodError clears the shared static
 * flag, so every later call on any instance goes straight to setAlpha or getAlpha. clearTransition
 * and resetTransition do nothing.
 */
package app.core;

import android.annotation.SuppressLint;
import android.view.View;

public class TransitionAlphaCompat extends ViewAlphaHelper {
    public static boolean transitionAlphaSupported = true;

    @Override
    public void clearTransition(View v) {
    }

    @Override
    public void resetTransition(View v) {
    }

    @Override
    @SuppressLint({"NewApi"})
    public void setAlpha(View v, float alpha) {
        if (transitionAlphaSupported) {
            try {
                v.setTransitionAlpha(alpha);
                return;
            } catch (NoSuchMethodError e) {
                transitionAlphaSupported = false;
            }
        }
        v.setAlpha(alpha);
    }

    @Override
    @SuppressLint({"NewApi"})
    public float getAlpha(View v) {
        if (transitionAlphaSupported) {
            try {
                return v.getTransitionAlpha();
            } catch (NoSuchMethodError e) {
                transitionAlphaSupported = false;
            }
        }
        return v.getAlpha();
    }
}
