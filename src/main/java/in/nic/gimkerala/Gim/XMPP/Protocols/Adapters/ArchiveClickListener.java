/*
 * Runs when the delete dialog's ARCHIVE button is pressed. It builds a mail subject from the
 * chat's action text and starts a MailSendTask on the selected messages. An ArchiveResultCallback,
 * which also gets the dialog, handles the task's outcome.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.ArrayList;

public class ArchiveClickListener implements DialogInterface.OnClickListener {
    public final DeleteClickListener deleteClick;
    public final CheckBox checkBox;

    public ArchiveClickListener(DeleteClickListener deleteClick, CheckBox checkBox) {
        this.deleteClick = deleteClick;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        String subj = "Chat in " + ChatUI.getActionText(deleteClick.chatUi).getText() + " GIMS - Message Archive";
        // The task gets a new list, so clearing the selection afterwards leaves the messages it
        // sends unchanged.
        deleteClick.chatUi.new MailSendTask(deleteClick.chatUi,
                subj,
                new ArrayList<>(ChatUI.getSelectedMessages(deleteClick.chatUi)), new ArchiveResultCallback(this, dialog)).execute("");
    }
}
