package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.core.AppLogger;
import app.core.AuthPromptHelper;
import app.core.UserSession;
import app.core.MailComposer;
import app.core.MessageStore2;
import app.core.SandesHomeActivity;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;

import java.io.File;
import java.util.List;

/**
 * Chat screen that also acts as the authentication callback and animation listener; it keeps the
 * multi-select state for messages and the action bars that go with it.
 */
public class ChatUI extends SandesHomeActivity implements AuthPromptHelper.AuthCallback, Animation.AnimationListener {

    public LinearLayout copyOtpButton;
    public String contactJid;
    public LinearLayout bottomLayout;
    public TextView copyOtpText;
    public LinearLayout headerLayout;
    public TextView countText;
    public LinearLayout bottomBarLayout;
    public RecyclerViewAdapter chatAdapter;
    public View downloadLayout;
    public LinearLayout editLayout;
    public List<ChatClass> selectedMessages;
    public LinearLayout emailButton;
    public List<ChatClass> messages;
    public LinearLayout formatBar;
    public LinearLayout bottomContainer;
    public LinearLayout callContainer;
    public boolean listMode;
    public String groupName = null;
    public boolean actionModeActive = false;
    public boolean isSending = false;
    public boolean isGroup = false;
    public int selectedCount = 0;

    /*
     * Toggles the selection of the message at the given position while in action mode
     * and updates which action bars and buttons are shown for the current selection.
     */
    public void toggleSelection(View view, final int position) {
        if (actionModeActive) {
            callContainer.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            // The list is locked while a position is read and selection is toggled, so the index
            // and the message stay consistent if other code updates the list.
            synchronized (messages) {
                ChatClass message = messages.get(position);
                // Info, server-error and call-activity rows can never be selected; the early
                // return also skips the selection-mode update at the end.
                if (message.getMessageType().equals("INFO_SUCCESS")
                        || message.getMessageType().equals("INFO_WARNING")
                        || message.getMessageType().equals("INFO_GROUP_ACTIVITY")
                        || message.getMessageType().equals("SERVER_ERROR")
                        || message.getMessageType().equals("INFO_CALL_ACTIVITY"))
                    return;

                // A second tap on a selected message deselects it. The index is looked up again
                // through indexOf, which relies on ChatClass equality.
                if (selectedMessages.indexOf(message) != -1) {
                    int indexi = messages.indexOf(message);
                    messages.get(indexi).setSelected(false);
                    chatAdapter.refreshItem(indexi);
                    selectedMessages.remove(message);
                    updateSelectionActions();
                    // The count is clamped at zero, and removing the last selected message leaves
                    // action mode through clearSelection.
                    selectedCount--;
                    if (selectedCount <= 0) {
                        selectedCount = 0;
                        clearSelection();
                    }
                } else {
                    selectedCount = selectedCount + 1;
                    selectedMessages.add(message);
                    updateSelectionActions();
                    int indexi = messages.indexOf(message);
                    messages.get(indexi).setSelected(true);
                    chatAdapter.refreshItem(indexi);
                    showBottomContainer(true);
                    adjustMessageListMargin();
                }

                countText.setText("" + selectedCount);
                if (selectedCount == 1) {
                    ChatClass chatClass = messages.get(position);
                    // In group or list mode the format bar is shown only when the single selected
                    // message was written by someone other than the logged-in user.
                    if (isGroup || listMode) {
                        if (!chatClass.getAuthorUserName().equalsIgnoreCase(UserSession.getUserName()))
                            formatBar.setVisibility(View.VISIBLE);
                        else
                            formatBar.setVisibility(View.GONE);
                    }
                    if (isGroup && chatClass.isSend())
                        editLayout.setVisibility(View.VISIBLE);
                    else
                        editLayout.setVisibility(View.GONE);
                    bottomBarLayout.setVisibility(View.VISIBLE);
                    // isSending is true only while exactly one message is selected, and is reset
                    // once there are two or more.
                    isSending = true;
                    final ChatClass m = selectedMessages.get(0);
                    copyOtpButton.setVisibility(View.GONE);

                    // Only a received text is scanned for a one-time code. The 6 is passed to
                    // extractOtp, and the result is stored in groupName for the copy button label.
                    if (m.getMessageType().equalsIgnoreCase("TEXT_RECEIVED")) {
                        groupName = extractOtp(m.getMessage(), 6);

                        if (groupName != null && !groupName.isEmpty()) {
                            copyOtpButton.setVisibility(View.VISIBLE);
                            copyOtpText.setText("Copy OTP " + groupName);

                        } else {
                            copyOtpButton.setVisibility(View.GONE);
                        }
                    }

                    // The call container is shown only when the single selected message is a sent
                    // or received PDF.
                    if (chatClass.getMessageType().equals(MessageType.typeName(MessageType.Type.PDF_RECEIVED)) || chatClass.getMessageType().equals(MessageType.typeName(MessageType.Type.PDF_SENT))) {
                        callContainer.setVisibility(View.VISIBLE);
                    } else
                        callContainer.setVisibility(View.GONE);
                } else {
                    isSending = false;
                    downloadLayout.setVisibility(View.GONE);
                    bottomBarLayout.setVisibility(View.GONE);
                    formatBar.setVisibility(View.GONE);
                    copyOtpButton.setVisibility(View.GONE);
                }
                // The rules below only hide views, so one matching message hides its bar for the
                // whole selection. The break on the "C" tag also stops the checks for the messages
                // after it.
                for (ChatClass ch : selectedMessages) {
                    if (ch.getMessageTags() != null && !ch.getMessageTags().isEmpty()) {
                        if (ch.getMessageTags().contains("C")) {
                            headerLayout.setVisibility(View.GONE);
                            bottomContainer.setVisibility(View.GONE);
                            break;
                        }
                    }
                    // Any selected message that is not plain text hides the bottom container.
                    if (!ch.getMessageType().equalsIgnoreCase("TEXT_RECEIVED") && !ch.getMessageType().equalsIgnoreCase("TEXT_SENT")) {
                        bottomContainer.setVisibility(View.GONE);
                    }
                    if (ch.getMessageType().equalsIgnoreCase("OTHER_RECEIVED")) {
                        // Received files whose path ends in ".apk" hide the header, email button
                        // and bottom bar. The check ignores case.
                        if (ch.getAttachmentPath() != null && ch.getAttachmentPath().toLowerCase().endsWith(".apk")) {
                            headerLayout.setVisibility(View.GONE);
                            emailButton.setVisibility(View.GONE);
                            bottomBarLayout.setVisibility(View.GONE);
                        }
                    }
                    // A recalled message hides every action bar.
                    if (ch.getMessageType().equalsIgnoreCase("RECALL_MESSAGE")) {
                        headerLayout.setVisibility(View.GONE);
                        emailButton.setVisibility(View.GONE);
                        downloadLayout.setVisibility(View.GONE);
                        bottomBarLayout.setVisibility(View.GONE);
                        formatBar.setVisibility(View.GONE);
                        bottomLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Outside action mode, the position is bounds-checked before its type is read. Tapping
            // an info or error row returns without changing selection mode.
            if (position >= 0 && position < messages.size()
                    && (messages.get(position).getMessageType().equals("INFO_SUCCESS")
                    || messages.get(position).getMessageType().equals("INFO_WARNING")
                    || messages.get(position).getMessageType().equals("INFO_GROUP_ACTIVITY")
                    || messages.get(position).getMessageType().equals("SERVER_ERROR")
                    || messages.get(position).getMessageType().equals("INFO_CALL_ACTIVITY")))
                return;
        }
        // The adapter stays in selection mode exactly while at least one message is selected.
        if (selectedMessages != null && selectedMessages.size() > 0) {
            chatAdapter.setSelectionMode(true);
        } else
            chatAdapter.setSelectionMode(false);

    }

    /*
     * Marks the selected messages as deleted, removes their media files unless another
     * message still refers to them, and sends a recall for each message.
     */
    public void processSelectedMessages() {
        // Marks every selected message deleted in one call, then handles each message's media file
        // and sends its recall.
        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
        try {
            messageStore.openDatabase();
            messageStore.markMessagesDeleted(selectedMessages);
            for (ChatClass ch : selectedMessages) {
                if (ch.isMedia()) {
                    try {
                        File sender = new File(ch.getAttachmentPath());
                        // A file is deleted only if no other message still refers to the same
                        // attachment path, so shared media survives.
                        if (sender.exists() && !messageStore.isAttachmentShared(ch.getStanzaId(), ch.getAttachmentPath())) {
                            sender.delete();
                            AppLogger.log("DELETED FILE " + sender.getName(), null);
                        }
                    } catch (Exception e) {
                        AppLogger.log(e.getMessage(), e);
                    }
                }
                sendRecallMessage(ch, contactJid);
            }
        } catch (Exception exe) {
            AppLogger.log(exe.getMessage(), exe);
        } finally {
            messageStore.notifyDataChanged();
        }
    }

    /**
     * Sends the given messages by mail to one address and shows a progress dialog while the task
     * runs.
     */
    public class MailSendTask extends AsyncTask<String, Void, String> {
        public ChatUI activity;
        public String to;
        public ProgressDialog progressDialog;
        public MailComposer.MailEventListener callback;
        public List<ChatClass> messages;

        public MailSendTask(ChatUI chatScreen, String to, List<ChatClass> messages, MailComposer.MailEventListener listener) {
            this.activity = chatScreen;
            this.to = to;
            // The dialog is built on the activity, so the task must be created with a live
            // activity.
            this.progressDialog = new ProgressDialog(this.activity);
            this.callback = listener;
            this.messages = messages;
        }

        @Override
        public String doInBackground(String... params) {
            // Runs off the UI thread. The composer's returned string is the status.
            return new MailComposer(activity).sendEmail(messages, to);
        }

        @Override
        public void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only "OK", compared case-insensitively, counts as success. Any other result is
            // passed to the callback and shown to the user as the toast text.
            if (result.equalsIgnoreCase("OK")) {
                if (callback != null)
                    callback.onAddressRemoved(result);
                SKToast.show(activity, "Mail Sent", SKToast.POSITION.TOP);
            } else {
                if (callback != null)
                    callback.onAddressAdded(result);
                SKToast.show(activity, result, SKToast.POSITION.TOP);
            }
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Sending  mail");
            progressDialog.show();
        }
    }

    public enum ChatType {
        GROUP,
        LIST,
        ONE_TO_ONE,
        BROADCAST
    }
}
