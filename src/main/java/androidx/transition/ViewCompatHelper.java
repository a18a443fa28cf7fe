/*
 * Routes the view operations that transitions need to an implementation chosen for the running API
 * level. The static initializer stores one ViewUtilsBase subclass in IMPL when the class loads,
 * and most static methods forward straight to it, so callers never test the SDK level themselves.
 * The overlay and window-id lookups instead branch on the SDK level at each call and build a new
 * wrapper every time. TRANSLATION_ALPHA exposes the transition alpha as an animatable Property by
 * going through the same static setter and getter.
 */
package androidx.transition;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

public class ViewCompatHelper {
    /**
     * Assigned exactly once in the static initializer and shared by every caller of the forwarding
     * methods.
     */
    public static final ViewUtilsBase IMPL;

    static {
        // Picks the implementation for the running API level.
        if (Build.VERSION.SDK_INT >= 29) {
            // The checks run from the highest level downward, so the first match wins: on API 26
            // the 29 check fails and the 23 branch picks ViewUtilsApi23, while anything below 19
            // gets ViewUtilsBase.
            IMPL = new ViewUtilsApi29();
        } else if (Build.VERSION.SDK_INT >= 23) {
            IMPL = new ViewUtilsApi23();
        } else if (Build.VERSION.SDK_INT >= 22) {
            IMPL = new ViewUtilsApi22();
        } else if (Build.VERSION.SDK_INT >= 21) {
            IMPL = new ViewUtilsApi21();
        } else if (Build.VERSION.SDK_INT >= 19) {
            IMPL = new ViewUtilsApi19();
        } else {
            IMPL = new ViewUtilsBase();
        }
    }

    /**
     * A {@link Property} which wraps get/setTransitionAlpha().
     */
    public static final Property<View, Float> TRANSLATION_ALPHA
            = new Property<View, Float>(Float.class, "translationAlpha") {
        @Override
        public void set(View view, Float value) {
            // The boxed Float is unboxed when passed to setTransitionAlpha, so a null value throws
            // NullPointerException here.
            ViewCompatHelper.setTransitionAlpha(view, value);
        }
        @Override
        public Float get(View view) {
            // The float from IMPL is boxed, so get never returns null.
            return ViewCompatHelper.getTransitionAlpha(view);
        }
    };

    static {
        // A Property which wraps ViewCompat.setClipBounds(); constructed but not kept.
        new Property<View, Rect>(Rect.class, "clipBounds") {
            @Override
            public void set(View view, Rect value) {
                ViewCompat.setClipBounds(view, value);
            }
            @Override
            public Rect get(View view) {
                return ViewCompat.getClipBounds(view);
            }
        };
    }

    public static void setAnimationMatrix(View view, Matrix matrix) {
        IMPL.setAnimationMatrix(view, matrix);
    }

    public static void setLeftTopRightBottom(View v, int left, int top, int right, int bottom) {
        IMPL.setLeftTopRightBottom(v, left, top, right, bottom);
    }

    public static void clearNonTransformAlpha(View view) {
        IMPL.clearNonTransitionAlpha(view);
    }

    public static void setTransitionAlpha(View view, float alpha) {
        IMPL.setTransitionAlpha(view, alpha);
    }

    public static float getTransitionAlpha(View view) {
        return IMPL.getTransitionAlpha(view);
    }

    public static void setTransitionVisibility(View view, int visibility) {
        IMPL.setTransitionVisibility(view, visibility);
    }

    /**
     * Returns the overlay for the view, using the API 18 implementation where available.
     */
    public static ViewOverlayImpl getViewOverlay(View view) {
        if (Build.VERSION.SDK_INT >= 18) {
            // A new wrapper is created on each call; nothing is cached per view.
            return new ViewOverlayApi18(view);
        } else {
            return ViewOverlayApi14.createFrom(view);
        }
    }

    /**
     * Returns the window token wrapper for the view, using the API 18 implementation where available.
     */
    public static WindowIdImpl getWindowOverlay(View view) {
        if (Build.VERSION.SDK_INT >= 18) {
            return new WindowIdApi18(view);
        } else {
            // Below API 18 the wrapper holds the window token read at call time, which is null
            // while the view is detached.
            return new WindowIdApi14(view.getWindowToken());
        }
    }

    public static void transformMatrixToLocal(View view, Matrix matrix) {
        IMPL.transformMatrixToLocal(view, matrix);
    }

    public static void suppressLayout(View view) {
        IMPL.saveNonTransitionAlpha(view);
    }
}
