/*
 * A MessageViewHolder subtype that only passes its row view to the base constructor.
 */
package app.core;

import android.view.View;

public class LoadingViewHolder extends MessageViewHolder {

    public LoadingViewHolder(View itemView) {
        super(itemView);
    }
}
