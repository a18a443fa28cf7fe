/*
 * Reports whether the calling thread runs the main Looper; a thread without a Looper gets false.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

public final class ThreadUtils2 {

    public ThreadUtils2(Context context) {}

    public static final boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

}
