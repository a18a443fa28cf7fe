/*
 * Receives the archive mail task's outcome through the two MailEventListener methods. Both end the
 * same way: they clear the highlighted selection, empty the selected-message list and dismiss the
 * dialog. Only onAddressRemoved deletes the messages and reports that they were archived.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.content.DialogInterface;

import in.nic.gimkerala.Gim.Components.SKToast;

import app.core.MailComposer.MailEventListener;

public class ArchiveResultCallback implements MailEventListener {
    private final DialogInterface dialog;
    private final ArchiveClickListener archiveClick;

    public ArchiveResultCallback(ArchiveClickListener archiveClick, DialogInterface dialog) {
        this.archiveClick = archiveClick;
        this.dialog = dialog;
    }

    @Override
    public void onAddressAdded(String message) {
        // Shows whatever text the task passes in; this path clears the selection without deleting
        // any message.
        SKToast.show(archiveClick.deleteClick.chatUi.getApplicationContext(), message);
        ChatUI.clearSelection(archiveClick.deleteClick.chatUi);
        ChatUI.getSelectedMessages(archiveClick.deleteClick.chatUi).clear();
        dialog.dismiss();
    }

    @Override
    public void onAddressRemoved(String s) {
        // Deletion runs before the selection is cleared below. The media checkbox from the dialog,
        // read now, is passed as the flag.
        archiveClick.deleteClick.chatUi.deleteSelectedMessages(archiveClick.checkBox.isChecked());
        SKToast.show(archiveClick.deleteClick.chatUi.getApplicationContext(), "Messages archived to email.");
        ChatUI.clearSelection(archiveClick.deleteClick.chatUi);
        ChatUI.getSelectedMessages(archiveClick.deleteClick.chatUi).clear();
        dialog.dismiss();
    }
}
