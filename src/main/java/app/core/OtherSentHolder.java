package app.core;

import android.view.View;
import android.widget.TextView;

/**
 * Holder of a sent file or voice-note row. A caption is shown with getCaptionLayout() and
 * getCaptionText() in the chat, and with getCaptionContainer() and getDescriptionText() in the
 * pinned-messages list; each pair hands out one view.
 */
public class OtherSentHolder extends MessageViewHolder {

    public OtherSentHolder(View itemView) {
        super(itemView);
    }

    @Override
    public View getCaptionContainer() {
        return getCaptionLayout();
    }

    @Override
    public TextView getDescriptionText() {
        return getCaptionText();
    }
}
