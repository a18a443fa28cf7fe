/*
 * Runs when the chat's delete action is clicked. With no selection it only shows a toast.
 * Otherwise it builds a confirmation dialog from a custom layout that holds a media checkbox and a
 * delete-for-everyone button. The dialog buttons go to DeleteMediaListener (DELETE),
 * ArchiveClickListener (ARCHIVE) and ClearChatListener (CANCEL). The delete and archive handlers
 * share the checkbox and read its state when clicked. The layout button goes to
 * ProcessSelectionListener. Each helper reaches the screen through the public chatUi field.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import app.core.UserSession;

public class DeleteClickListener implements View.OnClickListener {
    public final ChatUI chatUi;

    public DeleteClickListener(ChatUI chatUi) {
        this.chatUi = chatUi;
    }

    @Override
    public void onClick(View v) {
        // A null list and an empty list both get the same toast. The null test comes first so
        // size() is never called on null.
        if (ChatUI.getSelectedMessages(chatUi) == null) {
            SKToast.show(chatUi.getApplicationContext(), chatUi.getString(R.string.no_item));
        } else if (ChatUI.getSelectedMessages(chatUi).size() == 0) {
            SKToast.show(chatUi.getApplicationContext(), chatUi.getString(R.string.no_item));
        } else {
            View layout = View.inflate(chatUi, R.layout.checkbox, null);
            final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
            final Button btnDeleteforAll = (Button) layout.findViewById(R.id.delete_for_everyone);
            checkBox.setText("Delete media in this chat");
            // Ticked by default, so media is deleted unless the user unticks it. When the box is
            // hidden (GONE) it stays ticked, and delete or archive still pass true.
            checkBox.setChecked(true);
            if (ChatUI.canDisplayPreview(chatUi)) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            if (ChatUI.checkAllRecentMessagesSent(chatUi)) {
                btnDeleteforAll.setVisibility(View.VISIBLE);
            } else {
                btnDeleteforAll.setVisibility(View.GONE);
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(chatUi);
            builder1.setTitle(chatUi.getString(R.string.confirm_delete_title));
            builder1.setView(layout);
            // Picks the message by the same non-empty session email test that decides below
            // whether ARCHIVE is offered.
            builder1.setMessage(UserSession.getUserEmail() != null && !UserSession.getUserEmail().isEmpty() ? chatUi.getString(R.string.confirm_delete) : chatUi.getString(R.string.confirm_delete_nomail));
            chatUi.getString(android.R.string.ok)
            ;
            builder1.setPositiveButton("DELETE", new DeleteMediaListener(this, checkBox));
            // archiving needs a mail address to send the messages to
            if (UserSession.getUserEmail() != null && !UserSession.getUserEmail().isEmpty()) {
                builder1.setNegativeButton("ARCHIVE", new ArchiveClickListener(this, checkBox));
            }
            builder1.setNeutralButton("CANCEL ", new ClearChatListener(this));

            AlertDialog dialog = builder1.create();
            dialog.show();
            // This button is part of the layout, not a dialog button, so clicking it does not
            // close the dialog by itself. The listener is attached after create() so it can be
            // given the dialog to dismiss.
            btnDeleteforAll.setOnClickListener(new ProcessSelectionListener(this, dialog));
        }
    }
}
