/*
 * Holder for sent gimoji rows that adds nothing to MessageViewHolder beyond its own type.
 */
package app.core;

import android.view.View;

public class GimojiSentHolder extends MessageViewHolder {

    public GimojiSentHolder(View itemView) {
        super(itemView);
    }
}
