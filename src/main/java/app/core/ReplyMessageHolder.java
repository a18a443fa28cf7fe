package app.core;

import android.view.View;

public class ReplyMessageHolder extends MessageViewHolder {

    public ReplyMessageHolder(View itemView) {
        super(itemView);
    }
}
