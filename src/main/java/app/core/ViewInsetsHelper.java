/*
 * Android view helpers: inset handling that works from the view's padding as first set, plus
 * ancestor elevation, dp conversion, layout direction and tint-mode lookup.
 * setOnApplyInsetsListener records the padding once, hands each inset dispatch a fresh copy, and
 * requests insets once the view is attached.
 */
package app.core;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

public class ViewInsetsHelper {

    /**
     * Mutable padding in start/end terms, so it follows layout direction rather than left/right;
     * the copy constructor gives each dispatch its own instance.
     */
    public static class RelativePadding {
        public int start;
        public int top;
        public int end;
        public int bottom;

        public RelativePadding(int start, int top, int end, int bottom) {
            this.start = start;
            this.top = top;
            this.end = end;
            this.bottom = bottom;
        }

        public RelativePadding(RelativePadding relativePadding) {
            this.start = relativePadding.start;
            this.top = relativePadding.top;
            this.end = relativePadding.end;
            this.bottom = relativePadding.bottom;
        }
    }

    public interface OnApplyInsetsListener {
        WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets, RelativePadding relativePadding);
    }

    public static void requestApplyInsetsWhenAttached(View view) {
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // The listener removes itself first, so insets are requested on the first attach
                // only.
                view.removeOnAttachStateChangeListener(this);
                ViewCompat.requestApplyInsets(view);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    public static void setOnApplyInsetsListener(View view, final OnApplyInsetsListener onApplyInsetsListener) {
        // Padding is read once here, so later padding changes are not seen; every dispatch starts
        // from these values.
        final RelativePadding relativePadding = new RelativePadding(ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                // A new copy each time stops edits the listener makes from carrying into the next
                // dispatch.
                return onApplyInsetsListener.onApplyInsets(view, insets, new RelativePadding(relativePadding));
            }
        });
        requestApplyInsetsWhenAttached(view);
    }

    /**
     * Sums the elevation of every View ancestor but not of the view itself. The walk stops at the
     * first parent that is not a View, so a detached view gives 0.
     */
    public static float getTotalParentOffset(View view) {
        ViewParent parent = view.getParent();
        float f = 0.0f;
        while (parent instanceof View) {
            f += ViewCompat.getElevation((View) parent);
            parent = parent.getParent();
        }
        return f;
    }

    public static float dpToPx(Context context, int i) {
        // For example, 8 at density 2.0 gives 16.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) i, context.getResources().getDisplayMetrics());
    }

    public static boolean isRtl(View view) {
        // 1 is ViewCompat.LAYOUT_DIRECTION_RTL.
        return ViewCompat.getLayoutDirection(view) == 1;
    }

    /**
     * Maps codes 3, 5, 9, 14, 15 and 16 to a PorterDuff mode and returns the given fallback, which
     * may be null, for any other code. For example, 9 gives SRC_ATOP and 2 gives mode.
     */
    public static PorterDuff.Mode parseTintMode(int i, PorterDuff.Mode mode) {
        if (i == 3) {
            return PorterDuff.Mode.SRC_OVER;
        }
        if (i == 5) {
            return PorterDuff.Mode.SRC_IN;
        }
        if (i != 9) {
            switch (i) {
                case 14:
                    return PorterDuff.Mode.MULTIPLY;
                case 15:
                    return PorterDuff.Mode.SCREEN;
                case 16:
                    return PorterDuff.Mode.ADD;
                default:
                    return mode;
            }
        } else {
            return PorterDuff.Mode.SRC_ATOP;
        }
    }
}
