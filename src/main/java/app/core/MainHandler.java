/*
 * Handler bound to a given Looper, with an optional Callback.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MainHandler extends Handler {

    public MainHandler(Looper looper) {
        super(looper);
    }

    public MainHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    /**
     * Being final, this stops subclasses from changing how messages are dispatched; it delegates
     * unchanged to Handler.
     */
    @Override
    public final void dispatchMessage(Message message) {
        super.dispatchMessage(message);
    }

}
