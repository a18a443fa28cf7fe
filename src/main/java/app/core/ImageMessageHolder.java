/*
 * A MessageViewHolder subtype that only passes its row view to the base constructor.
 */
package app.core;

import android.view.View;

public class ImageMessageHolder extends MessageViewHolder {

    public ImageMessageHolder(View itemView) {
        super(itemView);
    }
}
