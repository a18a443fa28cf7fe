package app.core;

import android.view.View;

public class InfoCallHolder extends MessageViewHolder {

    public InfoCallHolder(View itemView) {
        super(itemView);
    }
}
