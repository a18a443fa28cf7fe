/*
 * A MessageViewHolder subtype with nothing added beyond its own type.
 */
package app.core;

import android.view.View;

public class SentVideoMessageHolder extends MessageViewHolder {

    public SentVideoMessageHolder(View itemView) {
        super(itemView);
    }
}
