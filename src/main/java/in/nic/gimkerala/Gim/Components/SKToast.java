/*
 * Shows long toasts at the top, centre or bottom of the screen from any thread. Calls from a
 * background thread are posted to the main thread and shown later. All the other entry points
 * route to the three-argument show, and the default position is the bottom.
 */
package in.nic.gimkerala.Gim.Components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public final class SKToast {

    public enum POSITION {TOP, CENTRE, BOTTOM}

    private SKToast() {
    }

    public static void show(Context context, CharSequence message) {
        show(context, message, POSITION.BOTTOM);
    }

    public static void show(final Context context, final CharSequence message, final POSITION position) {
        // Toasts must be created on the main thread, so a call from another thread re-posts itself
        // there and returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(context, message, position);
                }
            });
            return;
        }
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        switch (position) {
            case TOP:
                // Top and bottom toasts sit 100 pixels in from the edge; the centre one has no
                // offset.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                break;
            case CENTRE:
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
            default:
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
                break;
        }
        toast.show();
    }

    public static void showAt(Context context, CharSequence message, POSITION position) {
        show(context, message, position);
    }

    public static void showAtPosition(Context context, CharSequence message, POSITION position) {
        show(context, message, position);
    }

    public static void showToast(Context context, CharSequence message) {
        show(context, message);
    }

    public static void showToast(Context context, CharSequence message, POSITION position) {
        show(context, message, position);
    }

    public static void showMessage(Context context, CharSequence message) {
        show(context, message);
    }
}
