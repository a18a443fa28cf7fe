/*
 * Overrides only getPreviewImage and points it at the photo view, so both lists draw into one
 * ImageView; everything else is inherited.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;

/**
 * Holder of a received contact-card row. The chat draws the card's photo into getPhotoView(), the
 * pinned-messages list into getPreviewImage(); both get the same view.
 */
public class SentContactMessageHolder extends MessageViewHolder {

    public SentContactMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public ImageView getPreviewImage() {
        return getPhotoView();
    }
}
