package app.core;

import android.view.View;
import android.view.WindowId;

/**
 * Wraps a {@link WindowId} so that it compares by value.
 */
public class WindowToken implements WindowKey {
    public final WindowId mWindowId;

    public WindowToken(View view) {
        mWindowId = view.getWindowId();
    }

    /**
     * Two tokens are equal when their WindowId values are equal, so tokens from different views in
     * one window match.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof WindowToken && ((WindowToken) o).mWindowId.equals(mWindowId);
    }

    @Override
    public int hashCode() {
        return mWindowId.hashCode();
    }
}
