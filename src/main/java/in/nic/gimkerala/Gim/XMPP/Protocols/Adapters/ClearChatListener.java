/*
 * Handles the dialog's CANCEL button: it drops the highlight and empties the selected-message list
 * without deleting anything, then closes the dialog.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.content.DialogInterface;

public class ClearChatListener implements DialogInterface.OnClickListener {
    private final DeleteClickListener deleteClick;

    public ClearChatListener(DeleteClickListener deleteClick) {
        this.deleteClick = deleteClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChatUI.clearSelection(deleteClick.chatUi);
        ChatUI.getSelectedMessages(deleteClick.chatUi).clear();
        dialog.dismiss();
    }
}
