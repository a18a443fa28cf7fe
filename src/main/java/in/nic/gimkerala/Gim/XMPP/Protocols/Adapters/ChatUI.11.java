package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.URLMetaData;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;
import in.nic.gimkerala.tagbutton.MultiSelectToggleGroup;
import java.util.List;
import app.core.AppLogger;
import app.core.AuthPromptHelper;
import com.google.gson.Gson;
import app.core.MessageStore2;
import app.core.NotificationHelper;
import app.core.SandesHomeActivity;
import app.core.UserSession;
import app.core.pr;

/**
 * Chat screen for one-to-one, group, list and broadcast conversations; it refreshes its message
 * list from broadcasts it registers while resumed.
 */
public class ChatUI extends SandesHomeActivity implements AuthPromptHelper.Callback, Animation.AnimationListener {

    public View callView, sendButton, divider;
    public LinearLayout audioControls = null;
    public LinearLayout formatBar, headerLayout;
    public View attachPanel, contactInfoPanel;
    public CardView previewCard;
    public RecyclerView messageList;
    public boolean actionModeActive = false;
    public boolean isSending, hasPendingMedia;
    public int playbackPosition = 0;
    public android.os.Handler timerHandler = new android.os.Handler();
    /**
     * Polls audio playback progress; updatePlaybackProgress re-posts this runnable every 100 ms
     * for as long as it keeps being run.
     */
    public Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            ChatUI.runRefreshTask(ChatUI.this);
        }
    };
    public ChatType chatType;
    public MediaPlayer mediaPlayer;
    public String broadcastJids, attachmentPath = null;
    public String contactJid;
    public SeekBar audioSeekBar;
    public MultiSelectToggleGroup tagGroup;

    public boolean isMedia, listMode, isBold, isItalic, colorText, isExpandedMode;
    public List<ChatClass> selectedMessages, messages;
    public TextView avatarText;
    /**
     * Static, so the unread badge count is shared by every instance of this screen and survives
     * leaving and reopening it.
     */
    public static int unreadCount = 0;
    public String fontColor = "#000000";
    public BroadcastReceiver broadcastReceiver;
    public long elapsedMillis = 0L;
    public URLMetaData linkMetaData = null;

    public enum ChatType {GROUP, LIST, ONE_TO_ONE, BROADCAST}

    @Override
    public void onResume() {
        super.onResume();
        updateChatHeader();
        NotificationHelper.clearUnreadNotifications(getApplicationContext());
        UserSession.setActiveJid(contactJid);

        //SYNC: Make sure the missing messages are inserted to the list if any
        try {
            MessageStore2 storage = new MessageStore2(getApplicationContext());
            // The catch-up load keys off the id of the last message shown, so it only runs when
            // the list already holds more than one message; an empty or single-item list gets no
            // resync here.
            if (messages != null && messages.size() > 1) {
                List<ChatClass> missingMessages = storage.loadMessagesAfter(contactJid, messages.get(messages.size() - 1).getId());
                for (int i = 0; i < missingMessages.size(); i++)
                    upsertMessage(missingMessages.get(i), true, false);
            }
        } catch (Exception ex) {
            AppLogger.logError(ex.getMessage(), ex);
        }

        // Both action names embed the local part of contactJid, so each chat only hears the
        // inactivation and presence broadcasts addressed to it. contactJid must be non-null before
        // onResume.
        final String inactivatedAction = "in.nic.gimkerala.CHAT_INACTIVATED_" + contactJid.split("@")[0];
        final String presenceAction = "in.nic.gimkerala.CONTACT_PRESENCE_CHANGED_" + contactJid.split("@")[0];

        // A new receiver is created on every resume and stored in the field, replacing the
        // previous reference.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                final String action = intent.getAction();

                // Receivers run on the main thread already, but the handling is posted through
                // runOnUiThread so every branch touches views in one queued step.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Each branch compares only the part before '@', so the same user on
                            // another domain or resource is treated as this chat.
                            if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.NEW_GROUP_MESSAGE")) {
                                String receivedMsgFrom = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_FROM_GROUP");
                                String presenceID = receivedMsgFrom.split("@")[0];
                                if (presenceID.equals(getStatus(ChatUI.this).split("@")[0])) {

                                    String msgId = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");

                                    // Skip a resent message that is already known
                                    if (msgId != null && msgId.startsWith("R_")) {
                                        if (isKnownJid(ChatUI.this, msgId)) {
                                            return;
                                        }
                                    }

                                    MessageStore2 storage = new MessageStore2(getApplicationContext());
                                    // Load everything stored after the id of the last pending
                                    // message. With none pending this starts at 0, which loads the
                                    // whole conversation.
                                    long from = 0L;
                                    if (getPendingMessages(ChatUI.this) != null && getPendingMessages(ChatUI.this).size() > 0) {
                                        from = ((ChatClass) getPendingMessages(ChatUI.this).get(getPendingMessages(ChatUI.this).size() - 1)).getId();
                                    }
                                    List<ChatClass> pendingMessages = storage.loadMessagesAfter(getStatus(ChatUI.this), from);
                                    if (pendingMessages.size() > 0) {
                                        // The badge goes up by one per broadcast that produced any
                                        // new rows, not by the number of rows loaded.
                                        unreadCount++;
                                        avatarText.setText(String.valueOf(unreadCount));
                                        previewCard.setVisibility(View.VISIBLE);
                                    }
                                    for (int i = 0; i < pendingMessages.size(); i++) {
                                        //update messages for the current view
                                        updateChatClass(ChatUI.this, pendingMessages.get(i), true, false);
                                    }
                                }
                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.REFRESH_UI_GROUP")) {

                                String msgFrom = intent.getStringExtra("b_from");
                                String id = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                if (msgFrom != null && msgFrom.split("@")[0].equals(getStatus(ChatUI.this).split("@")[0])) {

                                    MessageStore2 dbHelper = new MessageStore2(getApplicationContext());
                                    ChatClass cc = dbHelper.findMessageByStanzaId(id);
                                    if (cc != null)
                                        updateChatClass(ChatUI.this, cc, true, false);

                                }

                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.REFRESH_UI")) {

                                String msgFrom = intent.getStringExtra("b_from");
                                final String id = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                if (msgFrom != null && msgFrom.split("@")[0].equals(getStatus(ChatUI.this).split("@")[0])) {

                                    // The stored message is read 300 ms later, which gives the row
                                    // time to be written before it is looked up by stanza id.
                                    getUiHandler(ChatUI.this).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MessageStore2 dbHelper = new MessageStore2(getApplicationContext());
                                            ChatClass cc = dbHelper.findMessageByStanzaId(id);
                                            if (cc != null)
                                                updateChatClass(ChatUI.this, cc, true, false);
                                        }
                                    }, 300);

                                }

                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.REFRESH_READ")) {

                                String msgFrom = intent.getStringExtra("b_from");
                                String msgId = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                // The position extra defaults to 0 when it is absent.
                                int position = intent.getIntExtra("b_body", 0);
                                if (msgFrom != null && msgFrom.split("@")[0].equals(getStatus(ChatUI.this).split("@")[0])) {
                                    addMessageAt(ChatUI.this, msgId, position);
                                }

                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.UPLOAD_PROGRESS")) {
                                // Upload progress is not shown here
                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.newmessage")) {

                                String from = intent.getStringExtra("b_from");
                                String presenceID = from.split("@")[0];
                                if (presenceID.equals(getStatus(ChatUI.this).split("@")[0])) {
                                    final String id = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                    if (id != null && id.startsWith("R_")) {
                                        // Skip a resent message that is already known
                                        if (isKnownJid(ChatUI.this, id)) {
                                            return;
                                        }
                                    }

                                    MessageStore2 storage = new MessageStore2(getApplicationContext());
                                    // The chat is marked read here for every type except
                                    // one-to-one. notifyDataChanged runs in finally so listeners
                                    // hear about the change even if the update fails.
                                    if (!ChatType.ONE_TO_ONE.equals(chatType)) {
                                        try {
                                            storage.openDatabase();
                                            storage.markChatRead(getStatus(ChatUI.this).toLowerCase());
                                        } catch (Exception ex) {
                                            AppLogger.logError(ex.getMessage(), ex);
                                        } finally {
                                            storage.notifyDataChanged();
                                        }
                                    }
                                    // A fresh store instance is used for the load after the
                                    // mark-read step.
                                    storage = new MessageStore2(getApplicationContext());
                                    long from_time = 0;
                                    // Unlike the group branch, this one does not null-check the
                                    // pending list; a null list throws and the outer catch
                                    // swallows it.
                                    if (getPendingMessages(ChatUI.this).size() > 0) {
                                        from_time = ((ChatClass) getPendingMessages(ChatUI.this).get(getPendingMessages(ChatUI.this).size() - 1)).getId();
                                    }
                                    List<ChatClass> pendingMessages = storage.loadMessagesAfter(getStatus(ChatUI.this), from_time);
                                    if (pendingMessages.size() > 0) {
                                        unreadCount++;
                                        avatarText.setText(String.valueOf(unreadCount));
                                        previewCard.setVisibility(View.VISIBLE);
                                    }
                                    for (int i = 0; i < pendingMessages.size(); i++) {
                                        //update messages for the current view
                                        updateChatClass(ChatUI.this, pendingMessages.get(i), true, false);
                                    }
                                }
                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.CONTACT_SYNC")) {
                                try {
                                    String jsonResult = intent.getStringExtra("in.nic.gimkerala.gimpack.CONTACT_DATA");
                                    final GimContact contact = new Gson().fromJson(jsonResult,
                                            GimContact.class);
                                    // The contact JID is compared case-insensitively against the
                                    // full current chat id, domain included.
                                    if (contact != null && contact.getJid().equalsIgnoreCase(getStatus(ChatUI.this))) {
                                        setTitle(contact.getName());
                                        View toolbar = findViewById(R.id.toolbar);
                                        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txtTitleH);
                                        txtTitle.setText(contact.getName());
                                        findViewById(R.id.addmember).setVisibility(View.GONE);
                                    }
                                } catch (Exception ex) {
                                    AppLogger.logError(ex.getMessage(), ex);
                                }
                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.E2EE_MESSAGE_RECOVERED")) {
                                try {
                                    String msgFrom = intent.getStringExtra("b_from");
                                    String messageId = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                    if (msgFrom.split("@")[0].equals(getStatus(ChatUI.this).split("@")[0])) {
                                        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
                                        ChatClass cc = messageStore.findMessageByStanzaId(messageId);
                                        if (cc != null) {
                                            updateChatClass(ChatUI.this, cc, true, false);
                                        }
                                    }

                                    AppLogger.logError("E2EE:- UI refreshed! ", null);
                                } catch (Exception ex) {
                                    AppLogger.logError("E2EE:- Exptn in broadcast: ", ex);
                                }
                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.E2EE_INFO_MESSAGE")) {
                                try {

                                    String msgFrom = intent.getStringExtra("b_from");
                                    String messageId = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                    if (msgFrom.split("@")[0].equals(getStatus(ChatUI.this).split("@")[0])) {
                                        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
                                        ChatClass cc = messageStore.findMessageByStanzaId(messageId);
                                        if (cc != null) {
                                            updateChatClass(ChatUI.this, cc, true, false);
                                        }
                                    }
                                    AppLogger.logError("E2EE:- Info message added! ", null);
                                } catch (Exception ex) {
                                    AppLogger.logError("E2EE:- Exptn in broadcast(Info): ", ex);
                                }
                            } else if (action.equalsIgnoreCase(inactivatedAction)) {
                                final String msg = intent.getStringExtra("in.nic.gimkerala.CHAT_INACTIVATED_INFO");
                                // An inactivated chat disables input and shows the broadcast text
                                // as the input hint as well as a toast.
                                getContentView(ChatUI.this).setEnabled(false);
                                getMessageInput(ChatUI.this).setEnabled(false);
                                getOverlayView(ChatUI.this).setEnabled(false);
                                getMessageInput(ChatUI.this).setHint(msg);
                                findViewById(R.id.controls_open).setEnabled(false);
                                SKToast.show(getApplicationContext(), msg);

                            } else if (action.equalsIgnoreCase(presenceAction)) {
                                final String status = intent.getStringExtra("STATUS_MESSAGE");
                                openChat(ChatUI.this, status);
                            }
                        } catch (Exception ex) {

                        }

                    }
                });
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("in.nic.gimkerala.gimpack.NEW_GROUP_MESSAGE");
        filter.addAction("in.nic.gimkerala.gimpack.REFRESH_UI_GROUP");
        filter.addAction("in.nic.gimkerala.gimpack.UPLOAD_PROGRESS");
        filter.addAction("in.nic.gimkerala.gimpack.newmessage");
        filter.addAction("in.nic.gimkerala.gimpack.REFRESH_UI");
        filter.addAction("in.nic.gimkerala.gimpack.REFRESH_READ");

        filter.addAction("in.nic.gimkerala.E2EE_MESSAGE_RECOVERED");
        filter.addAction("in.nic.gimkerala.E2EE_INFO_MESSAGE");
        filter.addAction(inactivatedAction);
        filter.addAction(presenceAction);

        // Registered on the application context, and only senders that hold the app permission can
        // deliver to it.
        getApplication().registerReceiver(broadcastReceiver, filter, "in.nic.gimkerala.GIMPERMISSION", null);

        // triggerDismiss runs off the main thread so it does not block resume.
        new Thread(new Runnable() {
            @Override
            public void run() {
                triggerDismiss(ChatUI.this);
            }
        }).start();

        // Runs after registration so the list margin matches the current panel visibility.
        adjustMessageListMargin();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Draft saving and cleanup run on a background thread after the activity stops, so they
        // must not touch views that require the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveDraftMessage();
                triggerRefreshView(ChatUI.this);
                triggerCleanup(ChatUI.this);
                triggerDismiss(ChatUI.this);
            }
        }).start();
    }

    @Override
    public boolean onCreateActionMode(AuthPromptHelper mode, Menu menu) {
        android.view.MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_group_detail, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(AuthPromptHelper mode) {
        actionModeActive = false;
    }

    public final void updatePlaybackProgress() {
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            audioSeekBar.setProgress(currentPosition);
            playbackPosition = currentPosition;
        }
        // Re-posts itself unconditionally, so polling continues even while mediaPlayer is null
        // until the callbacks are removed.
        timerHandler.postDelayed(progressUpdateRunnable, 100);
    }

    public boolean isScrolledNearEnd() {
        boolean res = false;
        try {
            // True when the reported position lies within five items of the end. For example, with
            // 40 items any value of 35 or more counts as near the end. Any failure, such as a
            // missing adapter, yields false.
            if (((LinearLayoutManager) messageList.getLayoutManager()).dtGo76f8bG() >= messageList.getAdapter().getItemCount() - 5) {
                res = true;
            }
        } catch (Exception ex) {
        }
        return res;
    }

    public final void sendToRecipients(String content) {

        // Does nothing while sending is disabled.
        if (!sendButton.isEnabled()) return;
        isMedia = true;
        attachmentPath = content;
        long msgId = -1;
        // Outside broadcast mode, contactJid itself may hold several comma-separated recipients. A
        // broadcast first stores one shared message and then sends to broadcastJids using that id;
        // otherwise the id stays -1.
        String[] recipients = contactJid.split(",");
        if (chatType == ChatType.BROADCAST) {

            msgId = insertBroadcastMessage(content, contactJid);
            recipients = broadcastJids.split(",");

        }
        for (String recipient : recipients) {
            // Blank entries, for example from "a,,b" or a trailing comma, are skipped, and each
            // recipient is trimmed.
            if (recipient == null || recipient.trim().isEmpty()) continue;
            sendMessage(content, recipient.trim(), msgId);
        }
        hasPendingMedia = false;
        isSending = false;
        resetComposer();

    }

    /**
     * Tells whether every selected message is still eligible for action. Bot and gateway chats and
     * list mode are always excluded. Each selected message must be sent, must not be a recall, and
     * must be at most one hour (3,600,000 ms) old. An empty selection returns true.
     */
    public final boolean allRecentMessagesSent() {
        if (contactJid.contains("@apigateway") || contactJid.contains("cbot-nic.in")) return false;
        if (listMode) return false;

        for (ChatClass selected : selectedMessages) {
            if (!selected.isSent()) return false;
            if (selected.getMessageType().equalsIgnoreCase("RECALL_MESSAGE")) {
                return false;
            }
            // Only messages sent within the last hour
            if (System.currentTimeMillis() - selected.getInsert_time() > 3600000L) {
                return false;
            }
        }
        return true;
    }

    public void hideLinkPreview() {
        linkMetaData = null;
        divider.setVisibility(View.GONE);
    }

    public void resetComposer() {

        // Clears attachment state and hides every composer panel, then resets the link preview and
        // the formatting, so the next message starts plain.
        this.isMedia = false;
        attachPanel.setVisibility(View.GONE);
        callView.setVisibility(View.GONE);
        this.attachmentPath = null;
        this.elapsedMillis = 0;
        clearSelection();
        contactInfoPanel.setVisibility(View.GONE);
        audioControls.setVisibility(View.GONE);
        hideLinkPreview();
        resetFormattingButtons();
        adjustMessageListMargin();
    }

    public final void resetFormattingButtons() {
        final Button italicButton = findViewById(R.id.italic);
        final Button boldButton = findViewById(R.id.bold);
        final Button expandButton = findViewById(R.id.expand);
        final Button colorButton = findViewById(R.id.color);
        final Button underlineButton = findViewById(R.id.underline);

        this.isExpandedMode = false;
        // On API 23 and later the color is resolved through the context helper; older versions
        // fall back to the deprecated Resources.getColor.
        underlineButton.setTextColor(Build.VERSION.SDK_INT >= 23 ? pr.new__4(getApplicationContext(), R.color.ash) : getResources().getColor(R.color.ash));

        // The color is cleared to an empty string here, not to the "#000000" initial value.
        this.fontColor = "";
        this.colorText = false;
        colorButton.setTextColor(Build.VERSION.SDK_INT >= 23 ? pr.new__4(getApplicationContext(), R.color.ash) : getResources().getColor(R.color.ash));

        this.isItalic = false;
        italicButton.setTextColor(Build.VERSION.SDK_INT >= 23 ? pr.new__4(getApplicationContext(), R.color.ash) : getResources().getColor(R.color.ash));

        this.isBold = false;
        boldButton.setTextColor(Build.VERSION.SDK_INT >= 23 ? pr.new__4(getApplicationContext(), R.color.ash) : getResources().getColor(R.color.ash));


        findViewById(R.id.selected_tag_c).setVisibility(View.GONE);
        findViewById(R.id.selected_tag_i).setVisibility(View.GONE);
        findViewById(R.id.selected_tag_d).setVisibility(View.GONE);
        tagGroup.throw__2();

        // The style is re-applied last, after every flag has been cleared.
        applyTextStyle();
    }

}
