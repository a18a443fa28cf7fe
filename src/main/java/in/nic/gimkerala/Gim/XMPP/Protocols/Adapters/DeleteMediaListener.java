/*
 * Handles the dialog's DELETE button: it deletes the selected messages, clears the highlighted
 * selection and closes the dialog.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.content.DialogInterface;
import android.widget.CheckBox;

public class DeleteMediaListener implements DialogInterface.OnClickListener {
    private final DeleteClickListener deleteClick;
    private final CheckBox checkBox;

    public DeleteMediaListener(DeleteClickListener deleteClick, CheckBox checkBox) {
        this.deleteClick = deleteClick;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The checkbox is read at click time, so whatever the user last set decides whether media
        // is deleted too.
        deleteClick.chatUi.deleteSelectedMessages(checkBox.isChecked());
        ChatUI.clearSelection(deleteClick.chatUi);
        dialog.dismiss();
    }
}
