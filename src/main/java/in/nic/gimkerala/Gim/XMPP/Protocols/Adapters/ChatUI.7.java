package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.bumptech.glide.Glide;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import app.core.AuthPromptHelper;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.ContactDatabase;
import app.core.ContactSync;
import app.core.E2eeStore;
import app.core.FeatureFlags;
import app.core.FileInfoBuilder;
import com.bumptech.glide.request.RequestOptions;
import app.core.GroupInfo;
import app.core.GroupKeyExchange;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.RequestBuilder;
import app.core.MessageMetadata;
import app.core.MessageStore2;
import com.bumptech.glide.request.BaseRequestOptions;
import androidx.core.content.ContextCompat;
import app.core.PreferenceStore2;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.SandesHomeActivity;
import app.core.SignatureKey;
import app.core.UserSession;
import app.core.AppLogger;

public class ChatUI extends SandesHomeActivity implements AuthPromptHelper.AuthCallback, Animation.AnimationListener {

    public String contactJid;
    public LinearLayout editLayout;
    public LinearLayout headerLayout;
    public Intent intent;
    public EditText messageInput;
    public Toolbar toolbar;
    public BiometricPrompt.PromptInfo promptInfo;
    public BiometricPrompt biometricPrompt;
    public LinearLayoutManager chatLayoutManager;
    public ChatType chatType;
    public RecyclerViewAdapter chatAdapter;
    public Executor backgroundExecutor;
    public TextView actionText;
    public LinearLayout bottomBarLayout;
    public View attachmentButton;
    public TextView descriptionView;
    public View sendButton;
    public GimContact contact2;
    public String chatName;
    public String broadcastJids;
    public boolean listMode;
    public int authType = 1;
    public boolean contactLoaded = false;
    public boolean isFavorite = false;
    public boolean isMuted = false;
    public Map<String, GimContact> contactsByJid = new HashMap<>();
    public boolean isGroup = false;
    public boolean isActive = false;
    public boolean isMedia = false;
    public boolean isBold = false;
    public boolean isItalic = false;
    public boolean colorText = false;
    public boolean isExpandedMode = false;
    public String fontColor = "#000000";

    /**
     * Rebuilds the toolbar and composer for the current chat. Later blocks override earlier ones,
     * so a send restriction set near the end (permissions 1, 3, 4) wins over an enable done
     * earlier, such as the broadcast-user branch re-enabling send.
     */
    public final void updateChatHeader() {
        if (chatType == ChatType.BROADCAST) {
            ((ImageView) toolbar.findViewById(R.id.imLogoTop)).setImageResource(R.drawable.ic_broadcast_message_small);
            attachmentButton.setVisibility(View.GONE);
            ContactDatabase db = new ContactDatabase(getApplication());
            GimContact gimContact = db.getGroupContact(contactJid);
            String groupName = gimContact != null ? gimContact.getName() : "";
            String description = gimContact != null ? gimContact.getDescription() : "";
            actionText.setText(groupName);
            descriptionView.setText(description);

            List<GimContact> members = db.getGroupMembers(contactJid);

            // Joins member JIDs with commas, e.g. [a@x, b@x] gives "a@x,b@x". An empty member list
            // gives "", and splitting that yields one empty element, which is still passed to
            // syncContacts.
            StringBuilder jidListBuilder = new StringBuilder();
            for (int i = 0; i < members.size(); i++) {
                jidListBuilder.append(members.get(i).getJid());
                if (i < members.size() - 1) {
                    jidListBuilder.append(",");
                }
            }
            broadcastJids = jidListBuilder.toString();
            members.clear();
            String[] jids = broadcastJids.split(",");
            List<String> jidList = Arrays.asList(jids);
            ContactSync contactSync = new ContactSync(GIMApplication.getAppContext());
            contactSync.syncContacts(jidList, false);
        } else {
            attachmentButton.setVisibility(View.VISIBLE);
            actionText.setText(contactJid);
        }
        // Second dispatch on chat type. BROADCAST matches none of these branches, so contact2
        // stays whatever it held before and drives the header code below.
        if (chatType.equals(ChatType.ONE_TO_ONE)) {
            ContactDatabase contactDatabase = new ContactDatabase(getApplicationContext());

            // Bot JIDs get a locally built contact and skip the session reset and the network
            // sync.
            if (contactJid.startsWith("cbot-nic.in@")) {
                contact2 = contactDatabase.createBotContact(contactJid);
            } else {
                contact2 = contactDatabase.getGroupMemberContact(contactJid);
                // Drops the stored 'S' session for the bare user part of the JID before the
                // background contact sync starts.
                new E2eeStore(GIMApplication.getAppContext())
                        .deleteSession(contactJid.split("@")[0], 'S');
                // The sync runs off the UI thread. Failures are only logged, so the header keeps
                // the locally cached data.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ContactSync contactSync = new ContactSync(GIMApplication.getAppContext());
                            contactSync.syncContact(getStatus(ChatUI.this), false);
                        } catch (Exception e) {
                            AppLogger.logError(e.getMessage(), e);
                        }
                    }
                });
                thread.start();
            }
        } else if (chatType.equals(ChatType.GROUP)) {
            ContactDatabase contactDatabase = new ContactDatabase(getApplicationContext());
            // result[0] is the group contact and result[1] is a map of JID to member contact. The
            // casts depend on that layout.
            Object[] result = contactDatabase.getGroupWithMembers(contactJid);
            contact2 = (GimContact) result[0];
            contactsByJid = (Map<String, GimContact>) result[1];
            Hashtable<String, String[]> msgIds = new Hashtable<String, String[]>();
            msgIds.put("temp", new String[]{});

            // Check if group is active
            ContactDatabase gimContactDatabase = new ContactDatabase(GIMApplication.getAppContext());
            gimContactDatabase.openDatabase();
            boolean groupActive = gimContactDatabase.isGroupActive(contactJid);
            gimContactDatabase.releaseResources();
            ContactDatabase dbHelper = new ContactDatabase(GIMApplication.getAppContext());
            GroupInfo groupInfo = dbHelper.getGroup(contactJid);

            actionText.setTextColor(getResources().getColor(android.R.color.white));
            // For type "2" groups, the title turns the highlight color when any member has account
            // status "U". The loop stops at the first match.
            if (groupInfo != null && groupInfo.getGroupType() != null &&
                    "2".equalsIgnoreCase(groupInfo.getGroupType())) {
                for (Map.Entry<String, GimContact> entry : contactsByJid.entrySet()) {
                    GimContact contact = entry.getValue();
                    if (contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
                        actionText.setTextColor(Color.parseColor("#D81D5B"));
                        break;
                    }
                }
            }

            // Only v2 groups that are active and have a GroupInfo row reset group sessions for
            // messages still waiting to be decrypted. This work runs on a background thread.
            if (groupActive && groupInfo != null) {
                // getVersion is compared without a null check, so a null version throws here.
                if (groupInfo.getVersion().equals("v2")) {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            E2eeStore e2eeStore = new E2eeStore(GIMApplication.getAppContext());
                            List<MessageMetadata> metadataList = e2eeStore.
                                    fetchPendingDecryptionMessages(getStatus(ChatUI.this));
                            if (metadataList != null) {
                                GroupKeyExchange groupKeyExchange = new GroupKeyExchange();
                                groupKeyExchange.resetGroupSessions(metadataList, getStatus(ChatUI.this));
                            }
                        }
                    });
                    thread.start();
                }
            }
        } else if (chatType.equals(ChatType.LIST)) {
            ContactDatabase contactDatabase = new ContactDatabase(getApplicationContext());
            contact2 = contactDatabase.getList(contactJid);
        }


        if (this.contact2 != null) {
            this.contactLoaded = true;
            this.chatName = this.contact2.getName();

            this.isFavorite = this.contact2.isFavourite();
            this.isMuted = this.contact2.isMuted();
            // Repeats the null check on contact2, which is already known to be non-null. A blank
            // photo falls through to the default image.
            if (contact2 != null && contact2.getPhoto() != null && !contact2.getPhoto().trim().isEmpty()) {
                String profileImageUrl;
                if (contactJid.startsWith("cbot-nic.in")) {
                    ((ImageView) toolbar.findViewById(R.id.imLogoTop)).setImageResource(R.drawable.ic_robot);
                } else {
                    // The photo URL gets a built path suffix and is loaded with a bearer token.
                    // The signature is keyed on the contact JID, so a cached avatar is reused per
                    // contact.
                    profileImageUrl = contact2.getPhoto() + "/" + FileInfoBuilder.buildPath();
                    final String token = UserSession.getAccessToken();
                    LazyHeaders headers = new LazyHeaders.Builder()
                            .addHeader("Authorization", "Bearer " + token)
                            .build();
                    GlideUrl authUrl = new GlideUrl(profileImageUrl, headers);
                    RequestBuilder<Drawable> builder = (RequestBuilder<Drawable>) Glide.
                            with(getApplicationContext())
                            .load(authUrl)
                            .signature(new SignatureKey(contact2.getJid()));
                    BaseRequestOptions requestOptions = new RequestOptions()
                            .transform(new CenterCrop(),
                                    new RoundedCorners(80));
                    builder.apply(requestOptions).into((ImageView) toolbar.findViewById(R.id.imLogoTop));
                }
            } else {
                if (chatType == ChatType.BROADCAST) {
                    ((ImageView) toolbar.findViewById(R.id.imLogoTop)).setImageResource(R.drawable.ic_broadcast_message_small);
                } else {
                    RequestBuilder<Drawable> builder = Glide.
                            with(getApplicationContext())
                            .load(R.drawable.blues);
                    BaseRequestOptions requestOptions = new RequestOptions()
                            .transform(new CenterCrop(), new RoundedCorners(80));
                    builder.apply(requestOptions).into((ImageView) toolbar.findViewById(R.id.imLogoTop));
                }
            }

            setTitle(contact2.getName());
            actionText.setText(contact2.getName());
            descriptionView.setText(contact2.getDescription());
            if (chatType.equals(ChatType.ONE_TO_ONE)) {
                // getDesignation is trimmed without a null check, so a one-to-one contact with a
                // null designation throws.
                if (!contact2.getDesignation().trim().isEmpty()) {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(contact2.getDesignation());
                } else {
                    descriptionView.setVisibility(View.GONE);
                }
                // The presence text is shown only when the status message is null, and that null
                // is what gets passed on.
                if (contact2.getStatusMessage() == null) {
                    showPresenceStatus(contact2.getStatusMessage());
                }
            }
        } else {
            this.contactLoaded = false;
            // With no contact row, the display name falls back to the part of the JID before "@",
            // or the whole JID when there is no "@".
            this.chatName = this.contactJid.contains("@") ? this.contactJid.split("@")[0] : this.contactJid;
            if (!this.chatType.equals(ChatUI.ChatType.GROUP) && !this.chatType.equals(ChatUI.ChatType.LIST)) {
                if (this.chatType != ChatUI.ChatType.BROADCAST) {
                    findViewById(R.id.addmember).setVisibility(View.VISIBLE);
                    boolean consultantExists = false;
                    // Any one of the name, designation or photo extras marks the intent as
                    // carrying consultant details. Those details then replace the bare-JID header.
                    if (intent.getStringExtra("EXTRA_CONTACT_JID_NAME") != null) {
                        chatName = intent.getStringExtra("EXTRA_CONTACT_JID_NAME");
                        consultantExists = true;
                    }

                    String fontStyle = "";
                    if (intent.getStringExtra("EXTRA_CONTACT_JID_DESIGNATION") != null) {
                        fontStyle = intent.getStringExtra("EXTRA_CONTACT_JID_DESIGNATION");
                        consultantExists = true;
                    }

                    String consultantImagePath = "";
                    if (intent.getStringExtra("EXTRA_CONTACT_JID_PHOTO") != null) {
                        consultantImagePath = intent.getStringExtra("EXTRA_CONTACT_JID_PHOTO");
                        consultantExists = true;
                    }

                    if (consultantExists) {
                        setTitle(chatName);
                        actionText.setText(chatName);
                        descriptionView.setText(!fontStyle.isEmpty() ? fontStyle.trim() : "");
                        RequestBuilder<Drawable> builder;
                        BaseRequestOptions requestOptions;
                        // An http or https photo value is fetched with auth; any other value is
                        // treated as Base64 image bytes with default flags. A value that is not
                        // valid Base64 makes decode throw.
                        if (consultantImagePath.toLowerCase().startsWith("https://") ||
                                consultantImagePath.toLowerCase().startsWith("http://")) {
                            String profileImageUrl = consultantImagePath + "/" + FileInfoBuilder.buildPath();
                            final String token = UserSession.getAccessToken();
                            LazyHeaders headers = new LazyHeaders.Builder()
                                    .addHeader("Authorization", "Bearer " + token)
                                    .build();
                            GlideUrl authUrl = new GlideUrl(profileImageUrl, headers);
                            builder = (RequestBuilder<Drawable>) Glide.with(getApplicationContext()).load(authUrl).signature(new SignatureKey(this.contactJid));
                            requestOptions = (new RequestOptions()).transform(new CenterCrop(), new RoundedCorners(80));
                        } else {
                            byte[] decodedString = Base64.decode(consultantImagePath, 0);
                            builder = Glide.with(this.getApplicationContext()).load(decodedString);
                            requestOptions = (new RequestOptions()).transform(new CenterCrop(), new RoundedCorners(80));
                        }
                        builder.apply(requestOptions).into((ImageView) this.toolbar.findViewById(R.id.imLogoTop));
                    } else {
                        // A JID without "@" gives an empty title here, unlike chatName above,
                        // which keeps the whole JID.
                        String jidName = this.contactJid.contains("@") ? this.contactJid.split("@")[0] : "";
                        this.setTitle(jidName);
                        actionText.setText(jidName);
                        RequestBuilder<Drawable> builder = Glide.with(this.getApplicationContext()).load("");
                        BaseRequestOptions requestOptions = (new RequestOptions()).transform(new CenterCrop(), new RoundedCorners(80));
                        builder.apply(requestOptions).into((ImageView) this.toolbar.findViewById(R.id.imLogoTop));
                    }
                }
            } else {
                String jidName = this.contactJid.contains("@") ? this.contactJid.split("@")[0] : "";
                this.setTitle(jidName);
                actionText.setText(jidName);
                // Groups and lists with no stored row show the server's generic profile image,
                // built from the base URL.
                String GIM_URL = PreferenceStore2.getBaseUrl(GIMApplication.getAppContext());
                GIM_URL = GIM_URL + "/resources/img/profile2.png";
                RequestBuilder<Drawable> builder = Glide.with(this.getApplicationContext()).load(GIM_URL);
                BaseRequestOptions requestOptions = (new RequestOptions()).transform(new CenterCrop(), new RoundedCorners(80));
                builder.apply(requestOptions).into((ImageView) this.toolbar.findViewById(R.id.imLogoTop));
            }
        }


        String PLACEHOLDER = "You are not a member of the group";
        String PLACEHOLDER1 = "This user is blocked.";

        messageInput.setHint("Type your message");

        // A group counts as inactive when no contact row was loaded, so a missing row blocks
        // sending the same way a left group does.
        if (isGroup && (contact2 == null || !contact2.isActive())) {

            sendButton.setEnabled(false);
            messageInput.setEnabled(false);
            attachmentButton.setEnabled(false);

            messageInput.setHint(PLACEHOLDER);
        } else if (!isGroup && contact2 != null && contact2.getAccountActiveYN().equalsIgnoreCase("N")) {
            sendButton.setEnabled(false);
            messageInput.setEnabled(false);
            attachmentButton.setEnabled(false);

            messageInput.setHint(PLACEHOLDER1);
        }

        // Visitors of a group may read but not send. List mode skips this member lookup.
        if (isGroup && !listMode) {
            ContactDatabase userDb = new ContactDatabase(getApplicationContext());
            GimContact currentMember = userDb.getGroupMember(contactJid, UserSession.getUserJid());

            if (currentMember != null && "Visitor".equalsIgnoreCase(currentMember.getGroupRole())) {
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                attachmentButton.setEnabled(false);
                messageInput.setHint("You cannot send messages to this group");
                findViewById(R.id.controls_open).setEnabled(false);
            }
        }

        // An apigateway contact can send only when its permissions string is all digits and its
        // parsed value has flag 2. An empty or null string counts as not allowed. The isEmpty
        // check matters because isDigitsOnly returns true for an empty string, and
        // Long.valueOf("") would throw.
        if (contactJid.contains("@apigateway")) {
            boolean allowedForBroadcast = contact2 != null
                    && contact2.getPermissions() != null
                    && !contact2.getPermissions().isEmpty()
                    && TextUtils.isDigitsOnly(contact2.getPermissions()) // is numeric
                    && new FeatureFlags(Long.valueOf(contact2.getPermissions()).longValue()).hasFlag(2);


            if (!allowedForBroadcast) {

                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                attachmentButton.setEnabled(false);
                findViewById(R.id.controls_open).setEnabled(false);
                messageInput.setHint("This is a broadcast user. You cannot send message.");
            } else {

                // Enable send button if it was disabled before
                sendButton.setEnabled(true);
                messageInput.setEnabled(true);
                attachmentButton.setEnabled(false);
                findViewById(R.id.controls_open).setEnabled(false);
            }
        }

        // This check and the profile check below are exclusive: when a BROADCAST chat lacks
        // permission 7, the GIM_PROFILE_ACTIVE "D" check is skipped, so the hint stays on the
        // broadcast message.
        if (!FeatureFlags.hasPermission(7) && chatType == ChatType.BROADCAST) {
            sendButton.setEnabled(false);
            messageInput.setEnabled(false);
            attachmentButton.setEnabled(false);
            findViewById(R.id.controls_open).setEnabled(false);
            String PLACEHOLDERs = "You cannot send broadcast message.";

            messageInput.setHint(PLACEHOLDERs);

        } else {

            String gimProfileActive = PreferenceStore2.getString("GIM_PROFILE_ACTIVE", "", GIMApplication.getAppContext());
            if (gimProfileActive.equals("D")) {

                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                attachmentButton.setEnabled(false);
                findViewById(R.id.controls_open).setEnabled(false);
                String PLACEHOLDER3 = "Please update your profile to be able send messages.";

                messageInput.setHint(PLACEHOLDER3);

            }
        }


        // These checks run last on purpose, so they can disable input even after the apigateway
        // branch turned send back on. Their hints replace any hint set earlier.
        if (!FeatureFlags.hasPermission(1)) {
            sendButton.setEnabled(false);
            messageInput.setEnabled(false);
            attachmentButton.setEnabled(false);

            messageInput.setHint("You  do not have permission to send message in this chat");
        }

        if (!FeatureFlags.hasPermission(31)) {
            attachmentButton.setEnabled(false);
        }
        // Groups are gated by permission 4 and all other chats by permission 3. Both checks run
        // after the general permission 1 check, so either can only disable, never enable.
        if (isGroup) {

            if (!FeatureFlags.hasPermission(4)) {
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                attachmentButton.setEnabled(false);

                messageInput.setHint("You  do not have permission to send message in this chat");
            }
        } else {

            if (!FeatureFlags.hasPermission(3)) {
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                attachmentButton.setEnabled(false);
                messageInput.setHint("You  do not have permission to send message in this chat");
            }
        }
    }

    /**
     * Resets to a plain typeface first, so clearing bold or italic takes effect. Without the
     * reset, the style derived from the current typeface would keep the old flags.
     */
    public final void applyTextStyle() {
        messageInput.setTypeface(null, Typeface.NORMAL);

        if (isBold && isItalic) {
            messageInput.setTypeface(messageInput.getTypeface(), Typeface.BOLD_ITALIC);
        } else if (isBold) {
            messageInput.setTypeface(messageInput.getTypeface(), Typeface.BOLD);
        } else if (isItalic) {
            messageInput.setTypeface(messageInput.getTypeface(), Typeface.ITALIC);
        } else {
            messageInput.setTypeface(messageInput.getTypeface(), Typeface.NORMAL);
        }

        if (colorText) {
            // fontColor must be a color string that parseColor accepts, such as "#RRGGBB". Any
            // other value throws.
            messageInput.setTextColor(Color.parseColor(fontColor));
        } else {
            messageInput.setTextColor(getResources().getColor(R.color.black));
        }
    }

    public enum ChatType {
        GROUP, LIST, ONE_TO_ONE, BROADCAST
    }

    /**
     * The prompt appears only when authType is 2 and the screen-lock preference is 1. Cancelling
     * closes the chat, other errors show a toast, and success sets the shared active flag.
     */
    public void setupBiometricPrompt() {
        int Diff = PreferenceStore2.getInt("isScreenLock", 0, getApplicationContext());
        if (authType == 2 && Diff == 1) {
            backgroundExecutor = ContextCompat.getMainExecutor(
                    this);
            biometricPrompt = new BiometricPrompt(ChatUI.this,
                    backgroundExecutor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    SandesHomeActivity.activeFlag = Boolean.TRUE;

                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
                }
            });

            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .new__4(getResources().getString(R.string.biometric_txt))
                    .for__3(getResources().getString(R.string.biometric_unlock_sandes))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL |
                            BiometricManager.Authenticators.BIOMETRIC_WEAK |
                            BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();

            biometricPrompt.authenticate(promptInfo);
        }
    }

    /**
     * Marks the visible incoming unread messages as read, both locally and with a receipt. List
     * mode never sends receipts.
     */
    public final void markMessagesRead() {
        if (listMode) {
            return;
        }
        try {
            int lastVisible = chatLayoutManager.mg6soVkgU4();
            int firstVisible = chatLayoutManager.eqmfeykYeP();

            // A negative first position means nothing is visible, so the range is skipped.
            if (firstVisible >= 0) {
                MessageStore2 messageStore = new MessageStore2(getApplicationContext());

                for (int position = firstVisible; position <= lastVisible; position++) {
                    ChatClass message = chatAdapter.getMessage(position);
                    // Own messages are skipped by comparing user names without case.
                    if (!message.getAuthorUserName().toLowerCase().equals(UserSession.getUserName().toLowerCase())) {
                        // A null read flag counts as unread. The local store is updated before the
                        // receipt is sent, and the flag is set on the item so a later scroll does
                        // not send it again.
                        if (message.getMeReadYN() == null || message.getMeReadYN().equalsIgnoreCase("N")) {
                            messageStore.updateMessageReadStatus(message.getStanzaId());
                            message.setMeReadYN("Y");
                            GIMXMPPConnection.getInstance(getApplicationContext()).sendReadReceipt(message.getChatWithJid(), message.getAuthorJid(), message.getStanzaId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

}
