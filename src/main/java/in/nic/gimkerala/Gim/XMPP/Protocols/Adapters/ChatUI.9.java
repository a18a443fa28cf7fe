package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import in.nic.gimkerala.Activities.WelcomeActivity1;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.richlinkpreview.RichLinkView;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.URLMetaData;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;
import in.nic.gimkerala.tagbutton.MultiSelectToggleGroup;
import app.core.AuthPromptHelper;
import app.core.AppLogger;
import app.core.ClearChatHelper;
import app.core.ColorHelper;
import app.core.ContactSync;
import app.core.FeatureFlags;
import app.core.GimojiAdapter;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import app.core.MessageStore2;
import app.core.MetaDataCallback;
import app.core.PreferenceStore2;
import app.core.RecyclerClickListener;
import app.core.SandesHomeActivity;
import app.core.UserSession;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;

public class ChatUI extends SandesHomeActivity implements AuthPromptHelper.AuthCallback, Animation.AnimationListener {

    public static JSONArray cachedJsonArray = null;
    public static int unreadCount = 0;
    public static int MESSAGE_LOAD_LIMIT = 50;
    public String contactJid;
    public View divider;
    public LinearLayout headerLayout;
    public LinearLayout emailContainer;
    public Intent intent;
    public Handler handler;
    public View contactInfoPanel;
    public Button addContactButton;
    public EditText messageInput;
    public ImageView contactPhoto;
    public LinearLayout closeShareLayout;
    public ProgressBar loadingBar;
    public Toolbar toolbar;
    public CardView previewCard;
    public LinearLayoutManager chatLayoutManager;
    public RecyclerView messageList;
    public BottomSheetDialog bottomSheet;
    public RichLinkView richLinkView;
    public ChatType chatType;
    public RecyclerViewAdapter chatAdapter;
    public MultiSelectToggleGroup tagGroup;
    public TextView actionText;
    public View attachmentButton;
    public LinearLayout avatarContainer;
    public TextView avatarText;
    public List<ChatClass> selectedMessages;
    public TextView descriptionView;
    public View sendButton;
    public TextView contactNameText;
    public GimContact contact2;
    public List<ChatClass> messages;
    public View attachPanel;
    public LinearLayout contentLayout;
    public TextView contactMobileText;
    public LinearLayout callContainer;
    public LinearLayout bottomBarLayout;
    public boolean listMode;
    public TextView contactEmailText;
    public TextView mentionText = null;
    public int authType = 1;
    public boolean contactLoaded = false;
    public Map<String, GimContact> contactsByJid = new HashMap<>();
    public long lastMessageTime = -1L;
    public int bottomMargin = 0;
    public boolean isSending = false;
    public boolean hasPendingMedia = false;
    public boolean isGroup = false;
    public URLMetaData linkMetaData = null;
    public boolean isBold = false;
    public boolean isItalic = false;
    // Underline formatting toggle
    public boolean isExpandedMode = false;

    public enum ChatType {
        GROUP,
        LIST,
        ONE_TO_ONE,
        BROADCAST
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_ui);
        // A user who is not logged in is sent to the welcome screen and every activity in the task
        // is finished. The rest of onCreate still runs for this instance.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }
        try {
            // Parses the gimoji list once into a static array that the gimoji picker reads. If
            // parsing fails, the array keeps its previous value.
            cachedJsonArray = new JSONArray(readGimojisJson());
        } catch (JSONException e) {
        }
        contactInfoPanel = findViewById(R.id.layoutContactPreview);
        closeShareLayout = findViewById(R.id.layoutCloseShare);
        contactPhoto = findViewById(R.id.imViewProfile);
        avatarText = findViewById(R.id.msg_number);
        contactNameText = findViewById(R.id.tvContactName);
        contactMobileText = findViewById(R.id.tvContactNumber);
        contactEmailText = findViewById(R.id.tvContactEmail);
        initContactViews();
        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        applyTransparentStatusBar(this);

        actionText = toolbar.findViewById(R.id.txtTitleH);
        actionText.setIncludeFontPadding(false);
        descriptionView = toolbar.findViewById(R.id.txtTitleSH);
        mentionText = toolbar.findViewById(R.id.txtTitlePresence);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        sendButton = findViewById(R.id.button_chatbox_send);
        messageInput = findViewById(R.id.edittext_chatbox);
        messageList = findViewById(R.id.reyclerview_message_list);
        avatarContainer = findViewById(R.id.controls);
        contentLayout = findViewById(R.id.controls_top);
        loadingBar = findViewById(R.id.progress);
        attachPanel = findViewById(R.id.overlay);
        attachmentButton = findViewById(R.id.sendAttachment);
        loadFadeAnimations();
        initViews();
        initStagingViews();
        initRichLinkPreview();
        hideLinkPreview();
        showAttachmentOptions();
        initRichLinkPreview();
        addContactButton = findViewById(R.id.addContact);
        // Each feature flag hides its matching input control when it is disabled.
        if (!FeatureFlags.isEnabled(36)) {
            findViewById(R.id.button_gmoji).setVisibility(View.GONE);
        }
        if (!FeatureFlags.isEnabled(37)) {
            findViewById(R.id.button_tags).setVisibility(View.GONE);
        }
        if (!FeatureFlags.isEnabled(38)) {
            findViewById(R.id.button_format).setVisibility(View.GONE);
        }
        if (!FeatureFlags.isEnabled(17)) {
            findViewById(R.id.email).setVisibility(View.GONE);
        }

        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactSync contactSync = new ContactSync(getApplicationContext());
                contactSync.syncContact(ChatUI.getStatus(ChatUI.this), false);
                findViewById(R.id.addmember).setVisibility(View.GONE);
                Snackbar.make(ChatUI.getContentView(ChatUI.this), "Your request to add this contact is registered", Snackbar.LENGTH_LONG)
                        .setAction("Message", null).show();
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String text = s.toString();
                    String[] splitOnNewLine = text.split("[\\n\\s]");
                    if (splitOnNewLine.length > 0) {
                        for (String split : splitOnNewLine) {
                            if (split != null && split.startsWith("https://")) {
                                try {
                                    richLinkView.loadPreview(split.trim(), new MetaDataCallback() {
                                        @Override
                                        public void onSuccess(boolean b) {
                                            // Preview callbacks can arrive off the UI thread, so
                                            // view and field updates are posted with
                                            // runOnUiThread.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // By the time the preview comes back, the input may
                                                    // have been cleared. The metadata is kept only if
                                                    // the input still has text.
                                                    if (ChatUI.getMessageInput(ChatUI.this).getText() != null
                                                            && ChatUI.getMessageInput(ChatUI.this).getText().length() > 0) {
                                                        divider.setVisibility(View.VISIBLE);
                                                        linkMetaData = richLinkView.getMetaData();
                                                    } else {
                                                        divider.setVisibility(View.GONE);
                                                        linkMetaData = null;
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    divider.setVisibility(View.GONE);
                                                    linkMetaData = null;
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    AppLogger.logError(e.getMessage(), e);
                                }
                                // Returns after the first https link, so only one preview is
                                // requested per edit. That return also skips the playback stop at
                                // the end of this method.
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.logError(ex.getMessage(), ex);
                }
                ChatUI.triggerPlaybackStop(ChatUI.this);
            }
        });
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    findViewById(R.id.input_extra_container).setVisibility(View.VISIBLE);
                } else {
                    // Losing focus hides the extra controls only when the input is empty, so a
                    // draft keeps its controls visible.
                    if (ChatUI.getMessageInput(ChatUI.this).getText().length() == 0) {
                        findViewById(R.id.input_extra_container).setVisibility(View.GONE);
                    }
                }
                ChatUI.triggerPlaybackStop(ChatUI.this);
            }
        });
        ClearChatHelper.clearUnreadNotifications(getApplicationContext());
        listMode = false;
        isGroup = false;
        intent = getIntent();
        contactJid = intent.getStringExtra("EXTRA_CONTACT_JID");
        if (intent.hasExtra("EXTRA_CONTACT_SEARCH_ID")) {
            lastMessageTime = intent.getLongExtra("EXTRA_CONTACT_SEARCH_ID", -1);
        }
        // Records this contact as the open chat before any messages are loaded.
        UserSession.setCurrentJid(contactJid);
        chatType = ChatType.ONE_TO_ONE;
        // Only the exact value "Y" (case-insensitive) turns list mode on. Any other value turns it
        // off.
        if (intent.hasExtra("IS_LIST_MESSAGE")) {
            listMode = (intent.getStringExtra("IS_LIST_MESSAGE")
                    .equalsIgnoreCase("Y") ? true : false);
        }
        if (listMode) {
            chatType = ChatType.LIST;
            setTheme(R.style.AppTheme3_NoActionBar);
        }
        // Caller type taken from the intent, defaulting to 1.
        authType = intent.getIntExtra("INVOKER", 1);
        loadChatOptions();
        // Group mode overrides list mode, so a chat marked as both a list and a group is treated
        // as a group.
        if (intent.hasExtra("IS_GROUP_MESSAGE")) {
            isGroup = (intent.getStringExtra("IS_GROUP_MESSAGE")
                    .equalsIgnoreCase("Y") ? true : false);
            if (isGroup) {
                listMode = false;
                chatType = ChatType.GROUP;
            }
        }

        // Broadcast is decided last and overrides every other type. It applies when the intent
        // flag is "Y" or when the JID ends in "@broadcast", compared with English lower-casing.
        if ((intent.hasExtra("IS_BROADCAST_MESSAGE")
                && intent.getStringExtra("IS_BROADCAST_MESSAGE").equalsIgnoreCase("Y"))
                || contactJid.toLowerCase(Locale.ENGLISH).endsWith("@broadcast")) {
            chatType = ChatType.BROADCAST;
        }

        contact2 = null;

        updateChatHeader();
        selectedMessages = new ArrayList<>();
        handler = new Handler();
        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
        // Load the first page of messages
        try {
            // The first page starts at offset 0 and holds at most MESSAGE_LOAD_LIMIT (50)
            // messages. A search timestamp, when present, narrows the query.
            int offset = 0;
            messageStore.openDatabase();
            messages = messageStore.loadMessages(contactJid, MESSAGE_LOAD_LIMIT, offset, lastMessageTime);
        } catch (Exception ex) {
            AppLogger.logError(ex.getMessage(), ex);
        } finally {
            // notifyDataChanged runs whether or not the load succeeded. If it failed, messages may
            // still be null when it reaches the adapter.
            messageStore.notifyDataChanged();
        }
        // Message List UI
        chatLayoutManager = new LinearLayoutManager(this);
        // Records the list's original bottom margin in bottomMargin and applies it back unchanged.
        // The saved value can then be restored later.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) messageList.getLayoutParams();
        bottomMargin = layoutParams.bottomMargin;
        layoutParams.setMargins(
                layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.rightMargin,
                bottomMargin
        );
        messageList.setLayoutManager(chatLayoutManager);
        chatAdapter = new RecyclerViewAdapter(this, messages, messageList, contactsByJid);
        // Keeps up to 20 off-screen rows bound, so scrolling back through recent messages does not
        // rebind them.
        messageList.setItemViewCacheSize(20);
        messageList.setDrawingCacheEnabled(true);
        messageList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        messageList.setHasFixedSize(false);
        messageList.animate();
        messageList.setAdapter(chatAdapter);
        // A list of zero or one message skips the scroll logic and goes straight to marking the
        // chat read.
        if (messages != null && messages.size() > 1) {
            ChatClass latestMessage = messages.get(messages.size() - 1);
            // A search jump (lastMessageTime other than -1) takes priority over the unread logic.
            // It scrolls to the top of the loaded page and resets the time to -1, so that value is
            // used only for this first load.
            if (lastMessageTime != -1) {
                messageList.scrollToPosition(0);
                lastMessageTime = -1;
            } else if (latestMessage != null &&
                    (!latestMessage.getAuthorUserName().equalsIgnoreCase(UserSession.getUserName())
                            && !latestMessage.getMeReadYN().equalsIgnoreCase("Y"))
                    ) {
                int unreadPosition = messages.size() - 1;

                // Walks back from the newest message while messages are unread and stops at the
                // newest read one, or at index 0 if none are read. With 50 messages whose last 3
                // are unread, it stops at 46, the last read message, so the unread ones appear
                // below it.
                while (unreadPosition > 0) {
                    ChatClass m = messages.get(unreadPosition);
                    if (m.getMeReadYN().equalsIgnoreCase("Y")) {
                        break;
                    } else {
                        unreadPosition--;
                    }
                }
                messageList.scrollToPosition(unreadPosition);
            } else {
                try {
                    messageStore.openDatabase();
                    messageStore.markChatRead(contactJid.toLowerCase());
                } catch (Exception ex) {
                    AppLogger.logError(ex.getMessage(), ex);
                } finally {
                    messageStore.notifyDataChanged();
                }
                messageList.scrollToPosition(messages.size() - 1);
            }
        } else {
            try {
                messageStore.openDatabase();
                messageStore.markChatRead(contactJid.toLowerCase());
            } catch (Exception ex) {
                AppLogger.logError(ex.getMessage(), ex);
            } finally {
                messageStore.notifyDataChanged();
            }
        }
        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the list gets shorter, for example when the keyboard opens, it scrolls by
                // the lost height so the bottom rows stay in view.
                if (bottom < oldBottom) {
                    messageList.scrollBy(0, oldBottom - bottom);
                }
            }
        });
        messageList.addOnItemTouchListener(new RecyclerClickListener(this, messageList, new RecyclerClickListener.ItemTouchCallback() {
            @Override
            public void onItemClick(View view, int position) {
                toggleSelection(view, position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press on the audio view never starts selection mode.
                if (view.getId() == R.id.audio_view) {
                    return;
                }
                // selectedFlag is read and then always cleared. A long press starts selection only
                // when the flag was not already set.
                Boolean temp = ChatUI.getChatAdapter(ChatUI.this).selectedFlag;
                if (!temp) {
                    ChatUI.setActive(ChatUI.this, true);
                    toggleSelection(view, position);
                }
                ChatUI.getChatAdapter(ChatUI.this).selectedFlag = false;
            }
        }));
        // Marks the visible incoming messages as read and sends read receipts
        final int[] lastReadPosition = {-1};
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final int lastVisibleItemPosition = ChatUI.getChatLayoutManager(ChatUI.this).findLastVisibleItemPosition();
                final int firstVisibleItemPosition = ChatUI.getChatLayoutManager(ChatUI.this).findFirstVisibleItemPosition();
                // Skips the pass when the last visible position has not changed since the previous
                // pass. This stops repeated onScrolled callbacks from re-marking the same rows.
                if (lastReadPosition[0] == lastVisibleItemPosition) {
                    return;
                }
                // Runs the read-status update off the UI thread, because it writes to the message
                // store and may send network receipts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
                        for (int position = firstVisibleItemPosition; position <= lastVisibleItemPosition; position++) {
                            ChatClass message = ChatUI.getChatAdapter(ChatUI.this).getMessage(position);
                            if (message != null && message.getAuthorUserName() != null) {
                                // Only incoming messages are marked read. Messages written by the
                                // current user are compared case-insensitively and left alone.
                                if (!message.getAuthorUserName().toLowerCase().equals(UserSession.getUserName().toLowerCase())) {
                                    // A null read flag counts as unread, the same as "N".
                                    if (message.getMeReadYN() == null ||
                                            message.getMeReadYN().equalsIgnoreCase("N")) {
                                        messageStore.updateMessageReadStatus(message.getStanzaId());
                                        message.setMeReadYN("Y");
                                        // The receipt goes out only if one has not already been
                                        // sent for this message. The local read flag is set to "Y"
                                        // whether or not a receipt is sent.
                                        if (message.getSentReadReceiptYN().equalsIgnoreCase("N")) {
                                            GIMXMPPConnection.getInstance(getApplicationContext())
                                                    .sendReadReceipt(message.getChatWithJid(),
                                                            message.getAuthorJid(), message.getStanzaId());
                                        }
                                    }
                                }
                            }
                        }
                        // Written from the worker thread. A scroll that happens before this write
                        // can start another pass over the same range.
                        lastReadPosition[0] = lastVisibleItemPosition;
                    }
                }).start();

            }
        });
        chatAdapter.setLoadMoreListener(new RecyclerViewAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The older page loads after a fixed 2000 ms delay, with the progress bar shown
                // while it runs.
                ChatUI.getUiHandler(ChatUI.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatUI.getLoadingBar(ChatUI.this).setVisibility(ProgressBar.VISIBLE);
                        try {
                            MessageStore2 messageStore = new MessageStore2(getApplicationContext());
                            // The paging anchor is the timestamp of the first message held in the
                            // pending list, so the query fetches messages older than the oldest
                            // one loaded.
                            List<ChatClass> oldMessages = messageStore.loadMessages(ChatUI.getStatus(ChatUI.this), ChatUI.getDefaultPageSize(),
                                    ((ChatClass) ChatUI.getPendingMessages(ChatUI.this).get(0)).getDatetimeInMillis(), -1);
                            // Inserts the loaded messages from the last index back to the first,
                            // so each older message goes in ahead of the ones already shown.
                            for (int i = oldMessages.size() - 1; i >= 0; i--) {
                                ChatClass oldMessage = oldMessages.get(i);
                                ChatUI.updateChatClass(ChatUI.this, oldMessage, false, false);
                            }
                        } catch (Exception ex) {
                            AppLogger.logError(ex.getMessage(), ex);
                        }
                        ChatUI.getChatAdapter(ChatUI.this).clearPlayingFlag();
                        ChatUI.getLoadingBar(ChatUI.this).setVisibility(ProgressBar.GONE);
                    }
                }, 2000);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String content = ChatUI.getMessageInput(ChatUI.this).getText().toString();
                ChatUI.getMessageInput(ChatUI.this).setText("");
                PreferenceStore2.putString("LAST_TYPED_MESSAGE", "", GIMApplication.getAppContext());
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The target JID may be a comma-separated list, and each part is sent
                        // separately.
                        String[] targets = ChatUI.getStatus(ChatUI.this).split(",");
                        long messageTimeStamp = -1;
                        // Broadcast messages share one timestamp and are fanned out to the user
                        // JIDs rather than the broadcast JID.
                        if (chatType == ChatType.BROADCAST) {
                            String broadcastJid = ChatUI.getStatus(ChatUI.this);
                            messageTimeStamp = ChatUI.lookupTimestamp(ChatUI.this, content, broadcastJid);
                            targets = ChatUI.getUserJid(ChatUI.this).split(",");
                        }
                        for (String target : targets) {
                            // Empty or blank targets are skipped, so a trailing comma sends
                            // nothing extra.
                            if (target != null && !target.trim().isEmpty()) {
                                ChatUI.sendMessageAt(ChatUI.this, content, target.trim(), messageTimeStamp);
                            }
                        }
                        hasPendingMedia = false;
                        isSending = false;
                        resetComposer();
                    }
                });
            }
        });
        // Click handler for send; it delegates to sendMessage().
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the attachment sheet first stops any recording and resets the composer.
                ChatUI.stopRecordingTask(ChatUI.this);
                resetComposer();
                bottomSheet.show();
            }
        });

        final LinearLayout extrasLayout = findViewById(R.id.viewpager_extras);
        View controlsOpen = findViewById(R.id.controls_open);
        controlsOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parent = findViewById(R.id.parent_list);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
                if (extrasLayout.getVisibility() == View.VISIBLE) {
                    extrasLayout.setVisibility(View.GONE);
                    // A bottom margin of 60 leaves room for the collapsed controls.
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 60);
                } else {
                    extrasLayout.setVisibility(View.VISIBLE);
                    int bottomMargin;
                    // Before the first layout the extras panel has a height of 0, so an assumed
                    // 410 is used instead. In either case 40 is added: a measured 300 gives a
                    // margin of 340, an unmeasured panel gives 450.
                    if (extrasLayout.getHeight() > 0) {
                        bottomMargin = extrasLayout.getHeight() + 40;
                    } else {
                        bottomMargin = 410 + 40;
                    }
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
                }
                parent.setLayoutParams(params);
            }
        });
        findViewById(R.id.button_format).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.GONE);
                findViewById(R.id.extras).setVisibility(View.VISIBLE);
                ChatUI.triggerPlaybackStop(ChatUI.this);
            }
        });
        findViewById(R.id.close_extras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.VISIBLE);
                findViewById(R.id.extras).setVisibility(View.GONE);
                ChatUI.triggerPlaybackStop(ChatUI.this);
            }
        });

        findViewById(R.id.button_tags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.GONE);
                findViewById(R.id.extras_tags).setVisibility(View.VISIBLE);
                ChatUI.triggerPlaybackStop(ChatUI.this);
            }
        });
        findViewById(R.id.close_extras_tags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.VISIBLE);
                findViewById(R.id.extras_tags).setVisibility(View.GONE);
                ChatUI.triggerPlaybackStop(ChatUI.this);
            }
        });
        findViewById(R.id.button_gmoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.GONE);
                findViewById(R.id.extras_gmoji).setVisibility(View.VISIBLE);
                RecyclerView gimojiRecyclerView = (RecyclerView) findViewById(R.id.gmogirecyclerview);
                final String baseUrl = PreferenceStore2.getBaseUrl(GIMApplication.getAppContext());
                // A 4-row grid that scrolls horizontally.
                gimojiRecyclerView.setLayoutManager(new GridLayoutManager(ChatUI.this, 4, RecyclerView.HORIZONTAL, false));

                GimojiAdapter adapter2 = new GimojiAdapter(ChatUI.this, cachedJsonArray, baseUrl + "/resources/gimojis/gimojis_v2");
                adapter2.setOnGimojiClickListener(new GimojiAdapter.OnGimojiClickListener() {
                    @Override
                    public void onGimojiClick(View view, String name, String code) {
                        // A tap puts the gimoji name into the draft and passes its image URL,
                        // built from the base URL and the code, to the update handler.
                        ChatUI.setDraftText(ChatUI.this, name);
                        ChatUI.handleUserUpdate(ChatUI.this, baseUrl + "/resources/gimojis/gimojis_v2/" + code);
                    }
                });
                gimojiRecyclerView.setAdapter(adapter2);
                ChatUI.triggerPlaybackStop(ChatUI.this);
                ChatUI.attachActivity(ChatUI.this, ChatUI.this);
            }
        });
        findViewById(R.id.close_extras_gmoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.VISIBLE);
                findViewById(R.id.extras_gmoji).setVisibility(View.GONE);
                ChatUI.triggerPlaybackStop(ChatUI.this);
            }
        });
        final Button italic = findViewById(R.id.italic);
        final Button bold = findViewById(R.id.bold);
        final Button expand = findViewById(R.id.expand);
        final Button color = findViewById(R.id.color);
        final Button underline = findViewById(R.id.underline);
        underline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggle flips isExpandedMode and recolours the underline button: black when
                // on, ash when off.
                isExpandedMode = !isExpandedMode;
                try {
                    if (isExpandedMode) {
                        underline.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        underline.setTextColor(ColorHelper.getColor(getApplicationContext(), R.color.ash));
                    }
                } catch (NullPointerException ex1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (isExpandedMode) {
                            underline.setTextColor(ColorHelper.getColor(getApplicationContext(), R.color.black));
                        } else {
                            underline.setTextColor(ColorHelper.getColor(getApplicationContext(), R.color.ash));
                        }
                    } else {
                        if (isExpandedMode) {
                            underline.setTextColor(getResources().getColor(R.color.black));
                        } else {
                            underline.setTextColor(getResources().getColor(R.color.ash));
                        }
                    }
                }
                ChatUI.triggerReload(ChatUI.this);
                ChatUI.triggerPlaybackStop(ChatUI.this);
            }
        });
        color.setOnClickListener(new ColorPickerClickListener(this, color));
        italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The italic toggle follows the same on/off colour rule as the other format
                // buttons, then reloads the input.
                isItalic = !isItalic;
                try {
                    if (isItalic) {
                        italic.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        italic.setTextColor(ColorHelper.getColor(getApplicationContext(), R.color.ash));
                    }
                } catch (NullPointerException ex1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (isItalic) {
                            italic.setTextColor(ColorHelper.getColor(getApplicationContext(), R.color.black));
                        } else {
                            italic.setTextColor(ColorHelper.getColor(getApplicationContext(), R.color.ash));
                        }
                    } else {
                        if (isItalic) {
                            italic.setTextColor(getResources().getColor(R.color.black));
                        } else {
                            italic.setTextColor(getResources().getColor(R.color.ash));
                        }
                    }
                }
                ChatUI.triggerReload(ChatUI.this);
            }
        });
        bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bold toggle follows the same rule as italic.
                isBold = !isBold;
                try {
                    if (isBold) {
                        bold.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        bold.setTextColor(ColorHelper.getColor(getApplicationContext(), R.color.ash));
                    }
                } catch (NullPointerException ex1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (isBold) {
                            bold.setTextColor(ColorHelper.getColor(getApplicationContext(), R.color.black));
                        } else {
                            bold.setTextColor(ColorHelper.getColor(getApplicationContext(), R.color.ash));
                        }
                    } else {
                        if (isBold) {
                            bold.setTextColor(getResources().getColor(R.color.black));
                        } else {
                            bold.setTextColor(getResources().getColor(R.color.ash));
                        }
                    }
                }
                ChatUI.triggerReload(ChatUI.this);
            }
        });
        // The header click handlers are attached here only if contactLoaded was already true by
        // this point.
        if (contactLoaded) {
            if (ChatType.ONE_TO_ONE.equals(chatType)) {
                if (contact2 != null) {
                    // The active-status dot shows when the contact's status time is less than one
                    // minute (60,000 ms) old.
                    if (System.currentTimeMillis() - contact2.getStatusMessageTime() < 1000 * 60) {
                        toolbar.findViewById(R.id.imgActiveUserStatus).setVisibility(View.VISIBLE);
                    } else {
                        toolbar.findViewById(R.id.imgActiveUserStatus).setVisibility(View.GONE);
                    }
                }
                toolbar.findViewById(R.id.top_bar).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            // The sync runs only when the JID passes validation. An invalid JID is
                            // only logged.
                            JidCreate.from(ChatUI.getStatus(ChatUI.this));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChatUI.triggerSync(ChatUI.this);

                                }
                            });
                        } catch (XmppStringprepException ex) {
                            AppLogger.logError(ex.getMessage(), ex);
                        }

                    }
                });
                toolbar.findViewById(R.id.imLogoTop).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            JidCreate.from(ChatUI.getStatus(ChatUI.this));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChatUI.triggerSync(ChatUI.this);

                                }
                            });
                        } catch (XmppStringprepException ex) {
                            AppLogger.logError(ex.getMessage(), ex);
                        }

                    }
                });
            } else if (ChatType.GROUP.equals(chatType) ||
                    ChatType.LIST.equals(chatType)) {
                // Group and list chats open their sync from the logo or from anywhere on the
                // toolbar, without a JID check.
                ImageView imageView = (ImageView) toolbar.findViewById(R.id.imLogoTop);
                TextView textView = (TextView) toolbar.findViewById(R.id.txtTitleH);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatUI.triggerSync(ChatUI.this);
                    }
                });
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatUI.triggerSync(ChatUI.this);
                    }
                });
            }
        }
        // Broadcast chats get the JID-checked header handlers regardless of contactLoaded.
        if (chatType == ChatType.BROADCAST) {
            toolbar.findViewById(R.id.top_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JidCreate.from(ChatUI.getStatus(ChatUI.this));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatUI.triggerSync(ChatUI.this);

                            }
                        });
                    } catch (XmppStringprepException ex) {
                        AppLogger.logError(ex.getMessage(), ex);
                    }
                }
            });
            toolbar.findViewById(R.id.imLogoTop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JidCreate.from(ChatUI.getStatus(ChatUI.this));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatUI.triggerSync(ChatUI.this);

                            }
                        });
                    } catch (XmppStringprepException ex) {
                        AppLogger.logError(ex.getMessage(), ex);
                    }
                }
            });
        }
        // These two tasks run on separate background threads, so their order relative to each
        // other and to the rest of onCreate is not fixed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatUI.triggerCollapse(ChatUI.this);
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatUI.triggerDismiss(ChatUI.this);
            }
        }).start();
        previewCard = findViewById(R.id.fab1);
        previewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    previewCard.setVisibility(View.GONE);
                    // Tapping the new-message card clears the unread counter and jumps to the last
                    // item.
                    ChatUI.unreadCount = 0;
                    messageList.scrollToPosition(messageList.getAdapter().getItemCount() - 1);
                } catch (Exception e) {
                    AppLogger.logError(e.getMessage(), e);
                }
            }
        });
        tagGroup = findViewById(R.id.message_tags);
        tagGroup.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(MultiSelectToggleGroup group, int checkedId,
                                         boolean isChecked) {

                // All three tag markers are hidden first, then shown again for each checked tag
                // "c", "i" or "d" (case-insensitive). With no tags checked, none are shown.
                findViewById(R.id.selected_tag_c).setVisibility(View.GONE);
                findViewById(R.id.selected_tag_i).setVisibility(View.GONE);
                findViewById(R.id.selected_tag_d).setVisibility(View.GONE);
                for (int id : ChatUI.getShareTypeGroup(ChatUI.this).getCheckedIds()) {
                    View view = ChatUI.getShareTypeGroup(ChatUI.this).findViewById(id);
                    if ("c".equalsIgnoreCase(view.getTag().toString())) {
                        findViewById(R.id.selected_tag_c).setVisibility(View.VISIBLE);
                    } else if ("i".equalsIgnoreCase(view.getTag().toString())) {
                        findViewById(R.id.selected_tag_i).setVisibility(View.VISIBLE);
                    } else if ("d".equalsIgnoreCase(view.getTag().toString())) {
                        findViewById(R.id.selected_tag_d).setVisibility(View.VISIBLE);
                    }
                }
                ChatUI.triggerPlaybackStop(ChatUI.this);
            }
        });

        // Runs after the list and its listeners are set up, so the unread alert reflects the
        // loaded messages.
        updateUnreadAlert();
    }
}
