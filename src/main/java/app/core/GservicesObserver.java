/*
 * ContentObserver run on the given Handler; every change, including changes the app caused itself,
 * only sets the shared dirty flag.
 */
package app.core;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Marks the {@link GservicesSettings} cache dirty whenever the settings provider reports a change.
 */
public final class GservicesObserver extends ContentObserver {
    public GservicesObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        GservicesSettings.getDirtyFlag().set(true);
    }
}
