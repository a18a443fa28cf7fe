/*
 * Content observer that sets the shared SettingsCache flag to true on each change notification.
 */
package app.core;

import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {
    public SettingsObserver(Handler handler) {
        // super receives null instead of the given Handler, so onChange runs on the thread that
        // delivers the notification.
        super(null);
    }

    @Override
    public final void onChange(boolean selfChange) {
        SettingsCache.getFlag().set(true);
    }
}
