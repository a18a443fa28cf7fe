/*
 * Opens a colour palette grid in a dialog when the text-colour button is clicked. A
 * ColorSelectListener handles the pick; it gets this listener, for its ChatUI and button, and the
 * dialog so it can close it.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import app.core.ColorGridFactory;

public class ColorPickerClickListener implements View.OnClickListener {
    public final ChatUI chatUi;
    public final Button button;

    public ColorPickerClickListener(ChatUI chatUi, Button button) {
        this.chatUi = chatUi;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        GridView grid = (GridView) ColorGridFactory.createPaletteView(this.chatUi);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.chatUi);
        dialogBuilder.setView((View) grid);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // The item listener is attached once the dialog exists, because the listener needs that
        // dialog to dismiss it.
        grid.setOnItemClickListener(new ColorSelectListener(this, dialog));
    }
}
