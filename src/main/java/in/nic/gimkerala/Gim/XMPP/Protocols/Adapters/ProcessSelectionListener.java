/*
 * Handles the layout's delete-for-everyone button: ChatUI processes the selected messages and the
 * selection is cleared. The dialog is then dismissed by hand, because a button inside a custom
 * view does not close it.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.app.AlertDialog;
import android.view.View;

public class ProcessSelectionListener implements View.OnClickListener {
    private final DeleteClickListener deleteClick;
    private final AlertDialog dialog;

    public ProcessSelectionListener(DeleteClickListener deleteClick, AlertDialog dialog) {
        this.deleteClick = deleteClick;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        deleteClick.chatUi.processSelectedMessages();
        ChatUI.clearSelection(deleteClick.chatUi);
        dialog.dismiss();
    }
}
