/*
 * Sends the pinned-list accessors to the chat-row views, so code written against either API
 * updates the same inherited widgets.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

/**
 * Holder of a sent file or voice-note row. The chat writes a caption with getCaptionText(), the
 * pinned-messages list with getDescriptionText(); both get the same view. Likewise the chat shows
 * the upload's progress and retry in getTransferLayout(), the pinned list in getFileControls().
 */
public class OtherSentHolder extends FileMessageHolder {

    public OtherSentHolder(View itemView) {
        super(itemView);
    }

    @Override
    public TextView getDescriptionText() {
        return getCaptionText();
    }

    @Override
    public View getTransferLayout() {
        return getFileControls();
    }
}
