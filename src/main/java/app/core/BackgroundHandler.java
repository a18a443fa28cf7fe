/*
 * Handles messages on the given Looper by calling static ChannelManager operations for the stored
 * owner. Message id 1 calls flush and id 2 calls close. Any other id only builds a text that is
 * never used.
 */
package app.core;

import android.os.Looper;
import android.os.Message;

public final class BackgroundHandler extends MainHandler {
    public final ChannelManager owner;

    public BackgroundHandler(ChannelManager owner2, Looper looper) {
        super(looper);
        this.owner = owner2;
    }

    @Override
    public final void handleMessage(Message msg) {
        int i = msg.what;
        if (i == 1) {
            ChannelManager.flush(this.owner);
        } else if (i != 2) {
            StringBuilder sb = new StringBuilder(31);
            sb.append("Unknown message id: ");
            sb.append(i);
        } else {
            ChannelManager.close(this.owner);
        }
    }
}
