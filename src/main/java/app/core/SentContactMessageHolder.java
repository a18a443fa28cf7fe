package app.core;

import android.view.View;

public class SentContactMessageHolder extends MessageViewHolder {

    public SentContactMessageHolder(View itemView) {
        super(itemView);
    }
}
