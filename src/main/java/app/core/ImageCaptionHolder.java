package app.core;

import android.view.View;

public class ImageCaptionHolder extends MessageViewHolder {

    public ImageCaptionHolder(View itemView) {
        super(itemView);
    }
}
