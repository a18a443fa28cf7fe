/*
 * Picks a layout-suppression path for a ViewGroup by platform level. API 29 and up call the public
 * method, 18 to 28 go through the compat call guarded by a shared flag, and lower levels use
 * ViewGroupUtilsApi14.
 */
package androidx.transition;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewGroup;

public class LayoutSuppressor {
    /**
     * This is shared by every call. This class only ever clears it, so after the first
     * NoSuchMethodError every later compat call does nothing.
     */
    public static boolean suppressLayoutEnabled = true;

    public LayoutSuppressor() {
        super();
    }

    /**
     * From API 18 on a direct handle is returned; older devices use the API 14 form built by createFrom.
     */
    public static ViewGroupOverlayImpl create(ViewGroup group) {
        if(Build.VERSION.SDK_INT >= 18) {
            return new ViewGroupOverlayApi18(group);
        }

        return ViewGroupOverlayApi14.createFrom(group);
    }

    public static void setSuppressed(ViewGroup group, boolean suppress) {
        if(Build.VERSION.SDK_INT >= 29) {
            group.suppressLayout(suppress);
            return;
        }

        if(Build.VERSION.SDK_INT >= 18) {
            LayoutSuppressor.suppressLayoutCompat(group, suppress);
            return;
        }

        ViewGroupUtilsApi14.suppressLayout(group, suppress);
    }

    @SuppressLint(value={"NewApi"})
    public static void suppressLayoutCompat(ViewGroup group, boolean suppress) {
        // With the flag false, the request is silently dropped instead of retrying a call that
        // already failed.
        if(LayoutSuppressor.suppressLayoutEnabled) {
            try {
                group.suppressLayout(suppress);
                return;
            }
            catch(NoSuchMethodError e) {
            }

            // The hidden method is missing on this device; stop trying.
            LayoutSuppressor.suppressLayoutEnabled = false;
        }
    }
}
