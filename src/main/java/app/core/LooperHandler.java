/*
 * Handler bound to an explicit Looper, so its messages run on that looper's thread;
 * dispatchMessage is final, so subclasses can't change how messages are routed.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }

    public LooperHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    @Override
    public final void dispatchMessage(Message message) {
        super.dispatchMessage(message);
    }
}
