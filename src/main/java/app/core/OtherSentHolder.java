package app.core;

import android.view.View;
import android.widget.TextView;

/**
 * Holder of a sent file or voice-note row. The chat writes a caption with getCaptionText(), the
 * pinned-messages list with getDescriptionText(); both get the same view.
 */
public class OtherSentHolder extends MessageViewHolder {

    public OtherSentHolder(View itemView) {
        super(itemView);
    }

    @Override
    public TextView getDescriptionText() {
        return getCaptionText();
    }
}
