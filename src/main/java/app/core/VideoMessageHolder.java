/*
 * Message view holder that adds nothing beyond passing its item view up.
 */
package app.core;

import android.view.View;

public class VideoMessageHolder extends MessageViewHolder {

    public VideoMessageHolder(View itemView) {
        super(itemView);
    }
}
