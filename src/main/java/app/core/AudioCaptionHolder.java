package app.core;

import android.view.View;

public class AudioCaptionHolder extends MessageViewHolder {

    public AudioCaptionHolder(View itemView) {
        super(itemView);
    }
}
