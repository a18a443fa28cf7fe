/*
 * Applies a colour picked from the palette. It stores the colour as a hex font colour on the
 * ChatUI and turns coloured text on. Then it tints the picker button, closes the dialog and
 * reapplies the text style.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import app.core.AppLogger;

public class ColorSelectListener implements AdapterView.OnItemClickListener {
    private final ColorPickerClickListener picker;
    private final AlertDialog dialog;
    public ColorSelectListener(ColorPickerClickListener picker, AlertDialog dialog) {
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // The palette items must be boxed ints holding an Android ARGB colour; the cast fails for
        // any other item type.
        int selected = (int) parent.getItemAtPosition(position);
        // RGB part of the chosen colour as a hex string, alpha dropped
        String selectedHexColor = String.format("#%06X", 0xFFFFFF & selected);
        // For example, 0xFFFF0000 is stored as "#FF0000" and 0xFF0000FF as "#0000FF", because %06X
        // pads to six digits.
        picker.chatUi.fontColor = selectedHexColor;
        picker.chatUi.colorText = true;
        try {
            picker.button.setTextColor(selected);
        }catch (NullPointerException ex){
            AppLogger.logError(ex.getMessage(),ex);
        }
        dialog.dismiss();
        // This runs last, after fontColor and colorText are set, so the style is applied with the
        // new colour.
        ChatUI.applyTextStyle(picker.chatUi);
    }
}
