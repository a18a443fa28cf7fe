/*
 * Applies alpha, bounds and visibility directly through View setters, each method touching only
 * the view it is given.
 */
package app.core;

import android.view.View;

/**
 * Base of the view helpers: plain view alpha, bounds and visibility.
 */
public class ViewAlphaHelper {

    /**
     * Empty here, as is resetTransition; subclasses may override both.
     */
    public void clearTransition(View v) {
    }

    public void resetTransition(View v) {
    }

    public void setAlpha(View v, float alpha) {
        v.setAlpha(alpha);
    }

    public float getAlpha(View v) {
        return v.getAlpha();
    }

    /**
     * Each edge is set on its own, which moves the view without a layout pass.
     */
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    public void setTransitionVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }
}
