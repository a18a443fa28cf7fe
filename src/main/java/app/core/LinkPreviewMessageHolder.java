package app.core;

import android.view.View;

public class LinkPreviewMessageHolder extends MessageViewHolder {

    public LinkPreviewMessageHolder(View itemView) {
        super(itemView);
    }
}
