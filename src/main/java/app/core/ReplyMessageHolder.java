/*
 * Points the two pinned-list accessors at the chat accessors, so one holder layout serves both
 * adapters.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

/**
 * Holder of a sent text row. The chat adapter writes the text with getPreviewTitle() and shows a
 * reply's quote with getActionButton(); the pinned-messages adapter uses getDescriptionText() and
 * getReplyView() for the same, so each pair hands out one view.
 */
public class ReplyMessageHolder extends MessageViewHolder {

    public ReplyMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public TextView getDescriptionText() {
        return getPreviewTitle();
    }

    /**
     * Only these two accessors are overridden; every other MessageViewHolder accessor is inherited
     * unchanged.
     */
    @Override
    public View getReplyView() {
        return getActionButton();
    }
}
