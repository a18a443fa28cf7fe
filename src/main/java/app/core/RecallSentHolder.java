/*
 * A MessageViewHolder subtype that adds nothing beyond its own type.
 */
package app.core;

import android.view.View;

public class RecallSentHolder extends MessageViewHolder {

    public RecallSentHolder(View itemView) {
        super(itemView);
    }
}
