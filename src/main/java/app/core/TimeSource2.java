/*
 * Exposes the system clocks through Clock3 via one shared instance: monotonic nanoseconds,
 * milliseconds since boot from SystemClock, and wall-clock milliseconds.
 */
package app.core;

import android.os.SystemClock;

public class TimeSource2 implements Clock3 {
    public static final TimeSource2 INSTANCE = new TimeSource2();

    public static Clock3 getInstance() {
        return INSTANCE;
    }

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
