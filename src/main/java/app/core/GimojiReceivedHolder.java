/*
 * Holder for received gimoji rows that adds nothing to MessageViewHolder beyond its own type.
 */
package app.core;

import android.view.View;

public class GimojiReceivedHolder extends MessageViewHolder {

    public GimojiReceivedHolder(View itemView) {
        super(itemView);
    }
}
