/*
 * Overrides two MessageViewHolder accessors to delegate to two others, so one layout serves both
 * adapters. Each override returns the very same view object as its counterpart rather than a
 * separate view.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

/**
 * Holder of a received text row. The chat adapter writes the text with getPreviewTitle() and shows
 * a reply's quote with getActionButton(); the pinned-messages adapter uses getMessageText() and
 * getReplyView() for the same, so each pair hands out one view.
 */
public class LinkPreviewMessageHolder extends MessageViewHolder {

    public LinkPreviewMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public TextView getMessageText() {
        return getPreviewTitle();
    }

    @Override
    public View getReplyView() {
        return getActionButton();
    }
}
