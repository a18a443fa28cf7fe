/*
 * One process-wide AtomicBoolean, false at start, shared by every caller of getFlag.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SettingsCache {
    public static final AtomicBoolean FLAG = new AtomicBoolean(false);

    public static AtomicBoolean getFlag() {
        return FLAG;
    }
}
