package app.core;

import android.view.View;

public class OtherSentHolder extends MessageViewHolder {

    public OtherSentHolder(View itemView) {
        super(itemView);
    }
}
