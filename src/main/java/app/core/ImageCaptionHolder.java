/*
 * Adds no members to OtherSentHolder; only its distinct type sets these rows apart.
 */
package app.core;

import android.view.View;

/** Holder of a sent PDF row: the sent-file row, which both adapters bind as a file. */
public class ImageCaptionHolder extends OtherSentHolder {

    public ImageCaptionHolder(View itemView) {
        super(itemView);
    }
}
