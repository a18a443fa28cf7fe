/*
 * View holder that only passes its row view to OtherReceivedHolder and adds no behavior.
 */
package app.core;

import android.view.View;

/** Holder of a received PDF row: the received-file row, which both adapters bind as a file. */
public class AudioCaptionHolder extends OtherReceivedHolder {

    public AudioCaptionHolder(View itemView) {
        super(itemView);
    }
}
