/*
 * Runs one chat conversation screen on Android, for one-to-one, group, list and broadcast chats
 * chosen from the launching intent. onCreate binds the views, decides chatType, loads a page of
 * stored messages into the messages list that RecyclerViewAdapter renders, and wires the composer,
 * the selection bar and the options menu. onResume pulls rows stored in the meantime and registers
 * a receiver whose actions refresh rows by stanza id; onPause unregisters it. Sending goes through
 * the sendMessage overloads: they wrap text or an attachment in a MessageWrapper, store a
 * ChatClass through MessageStore2, add it to the list with upsertMessage, and hand it to
 * GIMXMPPConnection or to an UploadTask for files. Long-press selection fills selectedMessages,
 * which the action-bar listeners and the reply logic read before clearSelection empties it, and
 * the static ChatUI.x(instance) methods forward to instance members for the anonymous listeners.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import in.nic.gimkerala.Gim.Components.richlinkpreview.RichLinkView;
import in.nic.gimkerala.Gim.Constants.Define;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.URLMetaData;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;
import in.nic.gimkerala.tagbutton.MultiSelectToggleGroup;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import androidx.appcompat.view.ActionMode;
import app.core.SandesHomeActivity;
import org.json.JSONArray;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import in.nic.gimkerala.Activities.DigilockerAuthActivity;
import in.nic.gimkerala.Activities.GroupReceiptActivity;
import in.nic.gimkerala.Activities.ShareActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import app.core.MessageTypeHelper;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.gson.Gson;
import com.bumptech.glide.load.model.GlideUrl;
import app.core.PreferenceStore;
import app.core.UserSession;
import app.core.AppLogger;
import app.core.PreferenceStore2;
import app.core.MessageStore2;
import org.json.JSONException;
import org.json.JSONObject;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Menu;
import android.view.animation.AnimationUtils;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Photo;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.webrtc.CallActivitySfu;
import java.util.Date;
import java.util.UUID;
import app.core.TransitionHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import in.nic.gimkerala.Crypto.natives.link;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;
import java.io.IOException;
import java.io.InputStream;
import org.jxmpp.stringprep.XmppStringprepException;
import app.core.UploadTask;
import app.core.CryptoUtils;
import org.jxmpp.jid.impl.JidCreate;
import app.core.FileInfoBuilder;
import app.core.FmtKeyManager;
import app.core.ThumbnailEncoder;
import app.core.FmtTwoExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.core.FileOpener;
import app.core.MediaTypes2;
import app.core.PermissionHelper;
import in.nic.gimkerala.Activities.Preview;
import in.nic.gimkerala.Activities.PreviewFiles;
import in.nic.gimkerala.Activities.PreviewImageList;
import java.lang.reflect.Method;
import android.widget.CheckBox;
import in.nic.gimkerala.Activities.SelectContactShare;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.ContactLoader;
import com.bumptech.glide.request.RequestOptions;
import app.core.LayoutTransitions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.Glide;
import android.graphics.Typeface;
import android.text.TextUtils;
import androidx.biometric.BiometricManager;
import java.util.Arrays;
import java.util.Hashtable;
import app.core.ContactManager;
import app.core.ContactSync;
import app.core.E2eeStore;
import app.core.FeatureFlags;
import app.core.ChatGroup;
import app.core.GroupKeyExchange;
import com.bumptech.glide.RequestBuilder;
import app.core.E2eeMessageRecord;
import com.bumptech.glide.request.BaseRequestOptions;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.signature.ObjectKey;
import android.graphics.drawable.ColorDrawable;
import in.nic.gimkerala.Activities.GroupDetail;
import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.UserProfile;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.PresenceStatus;
import app.core.MediaFileUtils;
import app.core.UriReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.text.Editable;
import android.text.TextWatcher;
import androidx.recyclerview.widget.GridLayoutManager;
import com.google.android.material.snackbar.Snackbar;
import in.nic.gimkerala.Activities.WelcomeActivity1;
import app.core.ClearChatHelper;
import app.core.ColorHelper;
import app.core.GimojiAdapter;
import app.core.MetaDataCallback;
import app.core.RecyclerItemTouchListener;
import java.util.Locale;
import android.Manifest;
import android.view.MenuInflater;
import androidx.core.app.ActivityCompat;
import in.nic.gimkerala.Activities.ReportMessage;
import android.content.IntentFilter;
import app.core.NotificationHelper;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import app.core.MailComposer;

public class ChatUI extends SandesHomeActivity
        implements ActionMode.Callback, Animation.AnimationListener {

    /**
     * Shared by every ChatUI instance. onCreate parses the gimojis.json asset into it, and the
     * gimoji picker passes it to GimojiAdapter. If parsing throws JSONException the previous value
     * is kept, which is null on a first launch.
     */
    public static JSONArray cachedJsonArray = null;
    /**
     * Count shown on the jump-to-bottom card. The receiver adds one per broadcast that brings new
     * stored rows, not one per row, so three messages arriving in one broadcast raise it by one.
     * Tapping the card, or an auto-scroll in upsertMessage, puts it back to 0.
     */
    public static int unreadCount = 0;
    /**
     * Page size for the loadMessages calls here: the first page in onCreate, each load-more page,
     * and the gap fill in scrollToMessage.
     */
    public static int MESSAGE_LOAD_LIMIT = 50;
    public LinearLayout bottomBarLayout;
    public TextView footerText;
    /**
     * Target of the conversation, from the EXTRA_CONTACT_JID extra. The send paths split it on
     * commas and send to each non-empty part, so "a@x,b@x" sends two copies. For broadcasts it
     * names the broadcast group, and the real recipients come from broadcastJids.
     */
    public String contactJid;
    public View detailContainer;
    public ImageView cancelShareButton;
    public LinearLayout cancelAction;
    public LinearLayout copyOtpButton;
    public TextView copyOtpText;
    public LinearLayout closeShareLayout;
    public TextView closeView;
    public LinearLayout ccAction;
    public TextView countText;
    public Intent launchIntent;
    public MediaPlayer mediaPlayer;
    public MediaRecorder mediaRecorder;
    public Handler handler;
    public View divider;
    public Animation fadeAnimation;
    public Button submitButton;
    public Chronometer recordTimer;
    public EditText messageInput;
    public ImageView recordButton;
    public LinearLayout mediaContainer;
    public ProgressBar loadingBar;
    public SeekBar audioSeekBar;
    public TextView headerText;
    public Toolbar toolbar;
    public BiometricPrompt biometricPrompt;
    public CardView previewCard;
    public LinearLayoutManager chatLayoutManager;
    public RecyclerView messageList;
    public com.google.android.material.bottomsheet.BottomSheetDialog galleryBottomSheetDialog;
    public RichLinkView richLinkView;
    /**
     * Set in onCreate and read throughout to choose the header, the menu, send routing and member
     * loading; see ChatType for how the intent extras decide it.
     */
    public ChatType chatType;
    /**
     * Built in onCreate over the same messages list object, so an edit to that list must be
     * followed by a notify call on this adapter for the rows to redraw.
     */
    public RecyclerViewAdapter chatAdapter;
    /**
     * Contact chosen for sharing, set from the 6600 picker result and shown by showContactInfo.
     */
    public GimContact contact;
    public MultiSelectToggleGroup tagGroup;
    public Executor backgroundExecutor;
    public View emptyChatLayout;
    public ImageView attachmentIcon;
    public LinearLayout editLayout;
    public TextView actionText;
    public LinearLayout forwardAction;
    public TextView shareText;
    public View attachmentButton;
    public ImageView avatarImage;
    public LinearLayout avatarContainer;
    public TextView avatarText;
    /**
     * Messages picked in selection mode, in tap order until copy sorts them. Reply, private reply,
     * message info and DigiLocker read index 0; copy, star, forward and email use all of them;
     * clearSelection empties the list. sendMessage also reads it, so a reply depends on the
     * selection still being there when Send is pressed.
     */
    public List<ChatClass> selectedMessages;
    public LinearLayout headerLayout;
    public TextView headerView;
    /**
     * Holds the code that extractOtp found, for the Copy OTP action; updateChatHeader's broadcast
     * branch uses a local variable of the same name instead.
     */
    public String groupName;
    public Dialog downloadDialog;
    public BroadcastReceiver broadcastReceiver;
    public View sendButton;
    public Animation fadeOutAnimation;
    public ImageView contactInfoIcon;
    public TextView contactNameText;
    public GimContact secondaryContact;
    /**
     * The in-memory page shared with chatAdapter, oldest at index 0. upsertMessage appends new
     * rows when isAtLast is true, and older pages are inserted at index 0. Lookups by indexOf rely
     * on ChatClass equality.
     */
    public List<ChatClass> messages;
    public View mediaSelectionLayout;
    public ImageView contactPhoto;
    public LinearLayout bottomLayout;
    public TextView pinText;
    public LinearLayout attachmentContainer;
    public String fileName;
    public LinearLayout actionContainer;
    public TextView descriptionView;
    public String userJid;
    public LinearLayout deleteAction;
    public boolean isUserAction;
    public View actionBarLayout;
    public ImageView actionIcon;
    public LinearLayout uploadLayout;
    public TextView descriptionLabel;
    public LinearLayout pinAction;
    public String imageDescription = null;
    public LinearLayout audioControls = null;
    public boolean isMedia = false;
    /**
     * The INVOKER extra, default 1. Any other value makes back and the home arrow bring
     * MainActivity forward with CLEAR_TOP. The value 2, together with the isScreenLock preference
     * set to 1, also makes setupBiometricPrompt ask for authentication.
     */
    public int authType = 1;
    /**
     * Formatting toggles read at send time: each true flag wraps the text in its HTML tag, and
     * applyTextStyle mirrors bold, italic and colour in the input box. resetFormattingButtons
     * turns them off after a send.
     */
    public boolean isBold = false;
    public boolean colorText = false;
    public boolean isItalic = false;
    /**
     * Group member contacts keyed by JID, filled by updateChatHeader from getGroupWithMembers and
     * handed to the adapter in onCreate. For other chat types it stays the empty map created here.
     */
    public Map<String, GimContact> contactsByJid = new HashMap<>();
    /**
     * Search jump target from EXTRA_CONTACT_SEARCH_ID; -1 means none. onCreate passes it to
     * loadMessages, scrolls to the top when it is set, and then puts it back to -1.
     */
    public long lastMessageTime = -1L;
    /**
     * True while long-press selection is on. toggleSelection changes the selection only when this
     * is set; clearSelection and onDestroyActionMode set it false.
     */
    public boolean actionModeActive = false;
    public int longCount = 0;
    public boolean isReplying = false;
    public boolean isAnonymous = false;
    public boolean hasDescription = false;
    /**
     * Output file of the last recording, named by startRecording. stopRecording copies it into
     * attachmentPath, and the play button treats null as nothing to play.
     */
    public String audioFilePath = null;
    /**
     * Playback offset in milliseconds. playAudio seeks to it, user drags on the seek bar and each
     * progress tick update it, and startRecording resets it to 0 for a new file.
     */
    public int playbackPosition = 0;
    /**
     * Created on the thread that builds the activity and used to repeat progressUpdateRunnable
     * every 100 ms during playback; onDestroy removes the pending callbacks.
     */
    public Handler timerHandler = new Handler();
    /**
     * State of the recorder's play button: true while a player started by playAudio is running.
     * Completion, or a second tap, sets it false.
     */
    public boolean isActive = false;
    /**
     * Timer body with the same effect as progressUpdateRunnable; both end in
     * updatePlaybackProgress.
     */
    public Runnable playbackProgressRunnable = new Runnable() {
        @Override
        public void run() {
            ChatUI.runRefreshTask(ChatUI.this);
        }
    };
    public String recipients = null;
    public long elapsedTime = 0L;
    public URLMetaData metaData = null;
    /**
     * Public-reply mode. The reply action and any single selection set it, and sendMessage then
     * makes the outgoing wrapper a REPLY to selectedMessages.get(0). The close button, a
     * multi-selection, and the send button and gimoji paths after sending set it false.
     */
    public boolean isSending = false;
    public boolean isFavorite = false;
    public boolean highlightMode = false;
    /**
     * Private-reply mode, set by the private-reply action. With it set, sendMessage still builds a
     * reply but stores it as a one-to-one chat with the original author, and in group chats that
     * are not lists it sends the reply only to that author. It is reset after each send.
     */
    public boolean hasPendingMedia = false;
    public boolean priority = false;
    /**
     * Colour used by the font tag and by applyTextStyle while colorText is set.
     * resetFormattingButtons sets it to "" together with colorText false, so the empty value is
     * not parsed while colour is off.
     */
    public String fontColor = "#000000";
    /**
     * Caption for a gimoji send: the picker sets it to the gimoji's name, and both send paths put
     * it into the media description instead of the typed text.
     */
    public String defaultMediaDescription = "";
    /**
     * Bottom margin of the message list as laid out, read in onCreate.
     */
    public int bottomMargin = 0;

    public enum ChatType {
        GROUP, LIST, ONE_TO_ONE, BROADCAST

    }

    /**
     * The static methods from here on take the activity as an explicit argument and read, write or
     * call the matching member of that instance. Anonymous listeners and other classes go through
     * them, and none adds logic beyond the forwarded member.
     */
    public static Chronometer getRecordChronometer(ChatUI instance) {
        return instance.recordTimer;
    }

    public static Handler getUiHandler(ChatUI instance) {
        return instance.handler;
    }

    public static void applyShareType(ChatUI instance, Define.SHARETYPE type) {
        instance.launchShare(type);
    }

    public static boolean checkPermission(ChatUI instance, String permission, int requestCode) {
        return instance.requestPermission(permission, requestCode);
    }

    public static void upsertMessage(ChatUI instance, ChatClass message, boolean isAtLast, boolean scrollToBottom) {
        instance.upsertMessage(message, isAtLast, scrollToBottom);
    }

    public static String getBroadcastJids(ChatUI instance) {
        return instance.broadcastJids;
    }

    public static void resetRecordingView(ChatUI instance) {
        instance.resetRecordingView();
    }

    /**
     * The two strings are the message text and the target JID of sendMessage(String, String). That
     * method stores the broadcast record and returns its row id, or -1 for a blank message with no
     * attachment.
     */
    public static long sendMessage(ChatUI instance, String jid, String resource) {
        return instance.sendMessage(jid, resource);
    }

    public static void clearSelection(ChatUI instance) {
        instance.clearSelection();
    }

    public static MultiSelectToggleGroup getShareTypeGroup(ChatUI instance) {
        return instance.tagGroup;
    }

    public static RecyclerViewAdapter getChatAdapter(ChatUI instance) {
        return instance.chatAdapter;
    }

    public static void markMessagesRead(ChatUI instance, String messageId, int position) {
        instance.markMessagesRead(messageId, position);
    }

    public static boolean checkAllRecentMessagesSent(ChatUI instance) {
        return instance.allRecentMessagesSent();
    }

    public static LinearLayoutManager getChatLayoutManager(ChatUI instance) {
        return instance.chatLayoutManager;
    }

    public static void hideKeyboard(ChatUI instance, Activity activity) {
        instance.hideKeyboard(activity);
    }

    public static View getAttachmentButton(ChatUI instance) {
        return instance.attachmentButton;
    }

    public static void scrollToMessage(ChatUI instance, String messageId) {
        instance.scrollToMessage(messageId);
    }

    /**
     * Takes effect only on API 21 and above. The window draws its own system bar backgrounds, the
     * status bar is made transparent so the gradient set as window background shows through it,
     * and the navigation bar takes the light gray colour; older versions keep their defaults.
     */
    public static void applyTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);


            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);

        }
    }


    public static MediaPlayer getMediaPlayer(ChatUI instance) {
        return instance.mediaPlayer;
    }

    public static int getDefaultPageSize() {
        return MESSAGE_LOAD_LIMIT;
    }

    public static String getAudioFilePath(ChatUI instance) {
        return instance.audioFilePath;
    }

    public static boolean replaceRecalledMessage(ChatUI instance, String jid) {
        return instance.replaceRecalledMessage(jid);
    }

    public static ImageView getAvatarImage(ChatUI instance) {
        return instance.avatarImage;
    }

    public static void openContactDetail(ChatUI instance) {
        instance.openContactDetail();
    }

    public static void saveChatSession(ChatUI instance) {
        instance.saveChatSession();
    }

    public static EditText getMessageInput(ChatUI instance) {
        return instance.messageInput;
    }

    /**
     * The setters in this group return the value assigned, as a Java assignment expression does.
     */
    public static int setPlaybackPosition(ChatUI instance, int position) {
        return instance.playbackPosition = position;
    }

    public static void applyTextStyle(ChatUI instance) {
        instance.applyTextStyle();
    }

    public static void releasePlayer(ChatUI instance) {
        instance.releasePlayer();
    }

    public static TextView getActionText(ChatUI instance) {
        return instance.actionText;
    }

    public static String setDefaultMediaDescription(ChatUI instance, String text) {
        return instance.defaultMediaDescription = text;
    }

    /**
     * Forwards to the three-argument send: message text, recipient JID, and the broadcast record's
     * row id, which is -1 when the chat is not a broadcast.
     */
    public static void sendMessage(ChatUI instance, String chatId, String receiver, long date) {
        instance.sendMessage(chatId, receiver, date);
    }

    public static boolean isActive(ChatUI instance) {
        return instance.isActive;
    }

    public static void showPresenceStatus(ChatUI instance, String jid) {
        instance.showPresenceStatus(jid);
    }

    public static void clearChat(ChatUI instance, boolean isStarredYN) {
        instance.clearChat(isStarredYN);
    }

    public static boolean setActive(ChatUI instance, boolean active) {
        return instance.isActive = active;
    }

    /**
     * Answers whether any selected message carries media, through hasMediaSelected.
     */
    public static boolean canDisplayPreview(ChatUI chatui) {
        return chatui.hasMediaSelected();
    }

    public static String getContactJid(ChatUI chatui) {
        return chatui.contactJid;
    }

    public static void deleteChat(ChatUI instance) {
        instance.deleteChat();
    }

    public static void markMessagesRead(ChatUI instance) {
        instance.markMessagesRead();
    }

    public static void restoreTypedMessage(ChatUI instance) {
        instance.restoreTypedMessage();
    }

    public static ProgressBar getLoadingBar(ChatUI instance) {
        return instance.loadingBar;
    }

    public static void triggerFlash(ChatUI instance, View view) {
        instance.flashBackground(view);
    }

    public static void showRecordButton(ChatUI instance) {
        instance.showRecordButton();
    }

    /**
     * Also the body of both progress runnables, so each timer tick ends up in
     * updatePlaybackProgress.
     */
    public static void runRefreshTask(ChatUI instance) {
        instance.updatePlaybackProgress();
    }

    public static void adjustMessageListMargin(ChatUI instance) {
        instance.adjustMessageListMargin();
    }

    public static View getSendButton(ChatUI instance) {
        return instance.sendButton;
    }

    public static void sendToRecipients(ChatUI instance, String jid) {
        instance.sendToRecipients(jid);
    }

    public static void stopRecording(ChatUI instance) {
        instance.stopRecording();
    }

    public static void playAudio(ChatUI instance) {
        instance.playAudio();
    }

    public static void startRecording(ChatUI instance) {
        instance.startRecording();
    }

    public static List getMessages(ChatUI instance) {
        return instance.messages;
    }

    public static List getSelectedMessages(ChatUI instance) {
        return instance.selectedMessages;
    }

    public static boolean setActionModeActive(ChatUI instance, boolean active) {
        return instance.actionModeActive = active;
    }

    /**
     * Selection-bar containers whose names differ from their view IDs: bottomContainer is copy,
     * emailButton is email, callContainer is the DigiLocker upload, bottomLayout2 is delete and
     * formatBar is private reply.
     */
    public LinearLayout bottomContainer, emailButton, callContainer, bottomLayout2, formatBar;
    public View downloadLayout;
    public String chatName;
    public boolean isGroup = false;


    /**
     * Binds the action bar views and attaches their listeners. Every action ends with
     * clearSelection, as do both DigiLocker dialog buttons.
     */
    public void initViews() {
        // View IDs and field names differ here too: related is the reply preview panel
        // (downloadLayout), cancel is actionContainer, star is bottomLayout, forward is
        // headerLayout, reply is bottomBarLayout and message_info is editLayout. The reply panel
        // is hidden again by clearSelection and after a reply is sent.
        downloadLayout = findViewById(R.id.related);
        actionIcon = (ImageView) findViewById(R.id.messageimage);
        footerText = (TextView) findViewById(R.id.message);
        headerText = (TextView) findViewById(R.id.reply_type_text);
        actionContainer = (LinearLayout) findViewById(R.id.cancel);
        bottomLayout2 = (LinearLayout) findViewById(R.id.delete);
        bottomContainer = (LinearLayout) findViewById(R.id.copy);
        copyOtpButton = (LinearLayout) findViewById(R.id.copy_otp);
        copyOtpText = (TextView) findViewById(R.id.copy_otp_text);
        bottomLayout = (LinearLayout) findViewById(R.id.star);
        pinText = (TextView) findViewById(R.id.pintext);
        headerLayout = (LinearLayout) findViewById(R.id.forward);
        bottomBarLayout = (LinearLayout) findViewById(R.id.reply);
        editLayout = (LinearLayout) findViewById(R.id.message_info);
        callContainer = (LinearLayout) findViewById(R.id.digilocker);
        LinearLayout downloadlayout = (LinearLayout) findViewById(R.id.remove);
        countText = (TextView) findViewById(R.id.txtcount);
        emailButton = (LinearLayout) findViewById(R.id.email);
        closeView = (TextView) findViewById(R.id.close);
        formatBar = (LinearLayout) findViewById(R.id.reply_private);
        // Private reply starts hidden; toggleSelection shows it only for a single selected message
        // by another author in a group or list chat.
        formatBar.setVisibility(View.GONE);

        // Besides ending the selection, the close button drops both reply modes, so the next Send
        // is an ordinary message rather than a reply to what was selected.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUI.clearSelection(ChatUI.this);
                isSending = false;
                hasPendingMedia = false;
            }
        });

        // Copy builds a plain-text transcript of the selection and puts it on the clipboard;
        // toggleSelection hides this action unless every selected message is text.
        bottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = "";
                String header = "";

                if (ChatUI.getSelectedMessages(ChatUI.this) == null) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                }
                if (ChatUI.getSelectedMessages(ChatUI.this).size() == 0) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                } else {
                    // Sorts the shared selection list in place by ChatClass's natural ordering, so
                    // the transcript follows that order rather than tap order. The list stays
                    // sorted until clearSelection empties it.
                    Collections.sort(ChatUI.getSelectedMessages(ChatUI.this));
                    for (int i = 0; i < ChatUI.getSelectedMessages(ChatUI.this).size(); i++) {
                        ChatClass chatClass = (ChatClass) ChatUI.getSelectedMessages(ChatUI.this).get(i);
                        String rawMessage = chatClass.getMessage();
                        MessageWrapper chat = new MessageWrapper(rawMessage);
                        String chattext = rawMessage;
                        // A body that is a JSON object contributes only its "M" value. Any other
                        // body fails to parse, the error is logged, and the raw text is used
                        // unchanged.
                        try {
                            JSONObject jObj = new JSONObject(chatClass.getMessage());
                            chattext = jObj.getString("M");
                        } catch (JSONException e) {
                            AppLogger.logError(e.getMessage(), e);
                        }
                        String private_text = "";

                        // A sent message whose acknowledgement flag contains "E" (the value the
                        // three-argument send stores) gets " [UD] " after its date inside the
                        // brackets. The span tags around it are removed further down.
                        if (chatClass.isSent() && chatClass.getSent_ackYN().contains("E")) {
                            private_text = "<span> [UD] </span>";
                        }

                        // Download links are cut to their last path segment:
                        // ".../v1/api/download/77/report.pdf" becomes "report.pdf".
                        if (chattext.contains("/v1/api/download/")) {
                            String[] list = chattext.split("/");
                            int arsize = list.length;
                            chattext = list[arsize - 1];
                        }
                        // Uses the local part of the author JID with dots turned into middle dots,
                        // so "a.b@host" becomes "a·b". The list-bot test that follows compares
                        // against this converted form.
                        String firstname = chatClass.getAuthorJid().split("@")[0];
                        firstname = firstname.replace(".", "\u00b7");

                        // Messages relayed by the list bot are credited to their original author
                        if (firstname.startsWith("lbot-nic\u00b7in")) {
                            firstname = chat.getListAuthor() + " ," + chat.getListAuthorDesignation();
                        }
                        // With several messages each becomes a line "name(date[ UD]):text", joined
                        // by newlines; with one message only its text is copied. Two messages from
                        // a·b give "a·b(d1):hi" and "a·b(d2):ok" on two lines.
                        if (ChatUI.getSelectedMessages(ChatUI.this).size() > 1)
                            content = content + ((i > 0) ? "\n" : "") + firstname + "(" + chatClass.getDateTime() + private_text + "):" + chattext;
                        else
                            content = chattext;


                    }

                    // Non-greedy patterns remove each HTML tag and each entity separately.
                    // Entities are dropped, not decoded, so "&amp;" disappears from the copy.
                    content = content.replaceAll("<.*?>", "");
                    content = content.replaceAll("&.*?;", "");
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Only a multi-message copy gets a clip label naming the chat and a first line
                    // with the chat name followed by a line of asterisks.
                    if (ChatUI.getSelectedMessages(ChatUI.this).size() > 1) {
                        header = "Sandes Chat with " + chatName;
                        content = chatName + "\n**********\n" + content;
                    }
                    ClipData clip = ClipData.newPlainText(header, content);
                    clipboard.setPrimaryClip(clip);
                    SKToast.showToast(getApplicationContext(), getString(R.string.copied));
                }
                ChatUI.clearSelection(ChatUI.this);
            }
        });

        // Copy OTP puts groupName on the clipboard. toggleSelection fills that field with the
        // six-digit code it finds in a single selected received text, and shows this button only
        // when a code was found.
        copyOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String header = "";

                if (ChatUI.getSelectedMessages(ChatUI.this) == null) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                }
                if (ChatUI.getSelectedMessages(ChatUI.this).size() == 0) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                } else {

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip = ClipData.newPlainText(header, groupName);
                    clipboard.setPrimaryClip(clip);
                    SKToast.showToast(getApplicationContext(), getString(R.string.copied_otp));
                }
                ChatUI.clearSelection(ChatUI.this);
            }
        });

        // Star action: the stored starred flag of the whole selection is updated first. Then the
        // in-memory flag of each selected row still loaded is flipped: any value other than null
        // or "N" becomes "N", otherwise it becomes "Y". The adapter is refreshed once per selected
        // message.
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatUI.getSelectedMessages(ChatUI.this) == null) {
                    SKToast.showToast(getApplicationContext(), "Select message to star");
                    pinText.setText("Pin");
                }
                if (ChatUI.getSelectedMessages(ChatUI.this).size() == 0) {
                    SKToast.showToast(getApplicationContext(), "Select message to star");
                } else {
                    MessageStore2 entity = new MessageStore2(getApplication());
                    entity.updateStarredStatus(ChatUI.getSelectedMessages(ChatUI.this));
                    for (ChatClass chatClass : (List<ChatClass>) ChatUI.getSelectedMessages(ChatUI.this)) {
                        int index = ChatUI.getMessages(ChatUI.this).indexOf(chatClass);
                        if (index > -1) {
                            ChatClass sharedUser = (ChatClass) ChatUI.getMessages(ChatUI.this).get(index);
                            if (sharedUser.getStarYN() != null && !sharedUser.getStarYN().equals("N")) {
                                ((ChatClass) ChatUI.getMessages(ChatUI.this).get(index)).setStarYN("N");
                            } else {
                                ((ChatClass) ChatUI.getMessages(ChatUI.this).get(index)).setStarYN("Y");
                            }
                        }
                        ChatUI.getChatAdapter(ChatUI.this).refresh();
                    }
                }
                ChatUI.clearSelection(ChatUI.this);
            }
        });

        bottomLayout2.setOnClickListener(new DeleteClickListener(this));

        actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUI.clearSelection(ChatUI.this);
            }
        });

        // Email is wired only when the session has an email address; otherwise the button is
        // hidden. onCreate may hide the same view again when feature 17 is off.
        if (UserSession.getEmail() != null && !UserSession.getEmail().isEmpty()) {
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ChatUI.getSelectedMessages(ChatUI.this) == null) {
                        SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                    }
                    if (ChatUI.getSelectedMessages(ChatUI.this).size() == 0) {
                        SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                    } else {
                        String subject = "Chat in " + getTitle() + " Sandes - Message Transcript";

                        // The selection is copied into a new list because clearSelection below
                        // empties selectedMessages before the background task reads it. The
                        // subject is passed in the constructor slot named "to", which the task
                        // forwards to sendEmail.
                        new MailSendTask(ChatUI.this, subject, new ArrayList<>(ChatUI.getSelectedMessages(ChatUI.this)), null)
                                .execute("");
                    }
                    ChatUI.clearSelection(ChatUI.this);
                }
            });
        } else {
            emailButton.setVisibility(View.GONE);
        }

        // Uploads the attachment of the first selected message to DigiLocker; toggleSelection
        // shows this action only for a single PDF message.
        callContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ChatUI.getSelectedMessages(ChatUI.this) == null) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                }
                if (ChatUI.getSelectedMessages(ChatUI.this).size() == 0) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                } else {
                    ChatClass chatClass = (ChatClass) ChatUI.getSelectedMessages(ChatUI.this).get(0);
                    String rawMessage = chatClass.getMessage();
                    MessageWrapper chat = new MessageWrapper(rawMessage);

                    // A message without an attachment path is handled with an empty path string.
                    String filepath = (chatClass.getAttachmentPath() != null) ? chatClass.getAttachmentPath() : "";
                    String filename = (filepath != null) ? filepath.substring(filepath.lastIndexOf('/') + 1) : filepath;
                    File filename1 = new File(filepath);

                    // An empty stored access token means the account is not linked, so the user is
                    // asked to link it through the browser. With a token, DigilockerAuthActivity
                    // gets the file path with FOR_UPLOAD "Y" directly.
                    if (PreferenceStore.getValue(getApplicationContext(), "DIGILOCKER_ACCESS_TOKEN").isEmpty()) {

                        AlertDialog mDialog = new AlertDialog.Builder(new ContextThemeWrapper(ChatUI.this, R.style.myDialog))
                                .setTitle("Link DigiLocker")
                                .setMessage("Your DigiLocker account need to be linked to Sandes. Do you want to continue?")
                                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Random state for the authorization round trip; masking
                                        // with Long.MAX_VALUE clears the sign bit, so the string
                                        // is a non-negative decimal. The state and the file path
                                        // are saved in preferences, so the redirect can be matched
                                        // and the upload resumed when the browser returns.
                                        String state = "" + (new SecureRandom().nextLong() & Long.MAX_VALUE);
                                        PreferenceStore2.putString("DIGILOCKER_REQUEST_STATE", state, GIMApplication.getAppContext());
                                        PreferenceStore2.putString("DIGILOCKER_FILE_NAME_TEMP", filename1.getAbsolutePath(), GIMApplication.getAppContext());
                                        // The authorize URL, client id and redirect URI come from
                                        // stored preferences, and the query is built by plain
                                        // concatenation of response_type=code, client_id,
                                        // redirect_uri and state.
                                        String authUrl = PreferenceStore.getValue(getApplicationContext(), "digilocker-authorize-url") + "?response_type=code&client_id=" + PreferenceStore.getValue(getApplicationContext(), "DIGILOCKER_CLIENT_ID") + "&redirect_uri=" + PreferenceStore.getValue(getApplicationContext(), "digilocker-redirect-uri") + "&state=" + state;

                                        ChatUI.clearSelection(ChatUI.this);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(authUrl));
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        ChatUI.clearSelection(ChatUI.this);
                                    }
                                })
                                .create();

                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    } else {
                        Intent intent = new Intent(ChatUI.this, DigilockerAuthActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("FOR_UPLOAD", "Y");
                        extras.putString("FILE_PATH", filename1.getAbsolutePath());
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
                // The selection is cleared as soon as the dialog is shown, without waiting for an
                // answer. That is why the dialog buttons use filename1, captured earlier, rather
                // than the selection.
                ChatUI.clearSelection(ChatUI.this);

            }
        });
        // Forward serialises each selected ChatClass with Gson into a JSON tree, converts it to a
        // Map and then to a JSONObject, and passes the array string to ShareActivity with
        // IS_FORWARD "YES".
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray list = new JSONArray();
                if (ChatUI.getSelectedMessages(ChatUI.this) == null) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                }
                if (ChatUI.getSelectedMessages(ChatUI.this).size() == 0) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                } else {
                    Gson serializer = new Gson();
                    for (int i = 0; i < ChatUI.getSelectedMessages(ChatUI.this).size(); i++) {
                        JSONObject jsonObject = new JSONObject(serializer.fromJson(serializer.toJsonTree(ChatUI.getSelectedMessages(ChatUI.this).get(i)), Map.class));
                        list.put(jsonObject);
                    }
                }

                Intent intent = new Intent(GIMApplication.getAppContext(), ShareActivity.class);
                Bundle extras = new Bundle();
                extras.putString("DATA_JSON_ARRAY", list.toString());
                extras.putString("IS_FORWARD", "YES");
                intent.putExtras(extras);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                ChatUI.clearSelection(ChatUI.this);
            }
        });
        // Message info opens the per-recipient receipt screen for exactly one selected message,
        // passing this chat's JID and the message's stanza id. toggleSelection shows it only for
        // the user's own messages in a group.
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatUI.getSelectedMessages(ChatUI.this).size() == 1) {
                    ChatClass chatClass = (ChatClass) ChatUI.getSelectedMessages(ChatUI.this).get(0);
                    Intent intent = new Intent(ChatUI.this, GroupReceiptActivity.class);
                    intent.putExtra("DATA", ChatUI.getContactJid(ChatUI.this));
                    intent.putExtra("STANZA", chatClass.getStanzaId());
                    startActivity(intent);
                }
                ChatUI.clearSelection(ChatUI.this);
            }
        });
        // Reply shows the preview panel and switches to public reply without clearing the
        // selection, because sendMessage reads the replied-to message from selectedMessages.get(0)
        // when Send is pressed.
        bottomBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadLayout.setVisibility(View.VISIBLE);
                isSending = true;
                hasPendingMedia = false;
                if (ChatUI.getSelectedMessages(ChatUI.this).size() == 1) {
                    ChatClass chatClass = (ChatClass) ChatUI.getSelectedMessages(ChatUI.this).get(0);
                    String rawMessage = chatClass.getMessage();
                    MessageWrapper chat = new MessageWrapper(chatClass.getMessage());
                    String content;
                    // Image attachments preview as a thumbnail loaded from the local file; other
                    // media show the fixed "Reply to non-text message" label.
                    if (chat.getContentType() == MessageWrapper.ContentType.MEDIA) {
                        footerText.setVisibility(View.GONE);
                        if (MessageTypeHelper.getFileType(chatClass.getAttachmentPath(), true).toString().startsWith("IMAGE")) {
                            Uri uri = Uri.fromFile(new File(chatClass.getAttachmentPath()));
                            if (uri != null) {
                                actionIcon.setVisibility(View.VISIBLE);
                                GlideUrl glideUrl = new GlideUrl(uri.toString(), new LazyHeaders.Builder()
                                        .addHeader("Authorization", "Bearer " + UserSession.getToken()).build());
                                com.bumptech.glide.Glide.with(getApplicationContext()).load(uri).into(actionIcon);

                            }
                        } else {
                            actionIcon.setVisibility(View.GONE);
                            footerText.setVisibility(View.VISIBLE);
                            footerText.setText("Reply to non-text message");
                        }
                    } else {
                        footerText.setVisibility(View.VISIBLE);
                        actionIcon.setVisibility(View.GONE);
                        // Texts under 100 characters are shown whole; longer ones keep the first
                        // 95 characters plus "..", so a 150-character text shows as 97 characters.
                        // Newlines become <br> so the HTML rendering keeps the line breaks.
                        content = (chat.getMessage().length() < 100) ? chat.getMessage() : chat.getMessage().substring(0, 95) + "..";
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            footerText.setText(Html.fromHtml(content.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            footerText.setText(Html.fromHtml(content.replace("\n", "<br>")));
                        }
                    }
                    // The header names the author as "name, designation" from the adapter, or
                    // "You" when the author's user name matches the session's, ignoring case.
                    String user = ChatUI.getChatAdapter(ChatUI.this).resolveName(chatClass.getAuthorJid()) + ", " + ChatUI.getChatAdapter(ChatUI.this).resolveDesignation(chatClass.getAuthorJid());
                    user = (chatClass.getAuthorUserName().equalsIgnoreCase(UserSession.getUserName())) ? "You" : user;

                    headerText.setText(user);

                }
            }
        });

        // Private reply fills the same preview but sets hasPendingMedia instead of isSending, so
        // sendMessage stores the reply under the original author. The author header with "
        // (Private)" is set only for text messages.
        formatBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadLayout.setVisibility(View.VISIBLE);
                hasPendingMedia = true;
                isSending = false;
                if (ChatUI.getSelectedMessages(ChatUI.this).size() == 1) {
                    ChatClass chatClass = (ChatClass) ChatUI.getSelectedMessages(ChatUI.this).get(0);
                    String rawMessage = chatClass.getMessage();
                    MessageWrapper chat = new MessageWrapper(chatClass.getMessage());
                    String content = chat.getListAuthor();
                    if (chat.getContentType() == MessageWrapper.ContentType.MEDIA) {
                        footerText.setVisibility(View.GONE);
                        if (MessageTypeHelper.getFileType(chatClass.getAttachmentPath(), true).toString().startsWith("IMAGE")) {
                            Uri uri = Uri.fromFile(new File(chatClass.getAttachmentPath()));
                            if (uri != null) {
                                actionIcon.setVisibility(View.VISIBLE);
                                GlideUrl glideUrl = new GlideUrl(uri.toString(), new LazyHeaders.Builder()
                                        .addHeader("Authorization", "Bearer " + UserSession.getToken()).build());
                                com.bumptech.glide.Glide.with(getApplicationContext()).load(uri).into(actionIcon);

                            }
                        }
                    } else {

                        footerText.setVisibility(View.VISIBLE);
                        actionIcon.setVisibility(View.GONE);
                        content = (chat.getMessage().length() < 100) ? chat.getMessage() : chat.getMessage().substring(0, 95) + "..";
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            footerText.setText(Html.fromHtml(content.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            footerText.setText(Html.fromHtml(content.replace("\n", "<br>")));
                        }
                        String user = ChatUI.getChatAdapter(ChatUI.this).resolveName(chatClass.getAuthorJid()) + ", " + ChatUI.getChatAdapter(ChatUI.this).resolveDesignation(chatClass.getAuthorJid());
                        user = (chatClass.getAuthorUserName().equalsIgnoreCase(UserSession.getUserName())) ? "You" : user;

                        headerText.setText(user + " (Private)");
                    }

                }
            }
        });
    }
    /**
     * Contact of the open chat, loaded by updateChatHeader: a user, group, list or bot contact, or
     * null when nothing is stored. It drives the name, avatar, favourite and mute state, and the
     * input gating.
     */
    public GimContact contact2;
    public ImageView callIcon;
    public TextView bottomText;
    /**
     * Staged attachment: a local file path, a gimoji URL, or a Base64 vCard ending in ".vcf"; null
     * when nothing is staged. sendMessage sends it as media while isMedia is true.
     */
    public String attachmentPath = null;
    public LinearLayout callButtonContainer;
    public ImageView micButton;

    /**
     * Underline toggle: sendMessage wraps the text in <u> while it is set.
     */
    public boolean isExpandedMode = false;
    /**
     * True for list chats (IS_LIST_MESSAGE "Y") and cleared for groups. It changes the stanza
     * prefix, addressing through the bot, delivery receipts, and read marking.
     */
    public boolean listMode;
    public View callView;

    /**
     * The rich link preview container is kept in divider. The text watcher and hideLinkPreview
     * toggle its visibility, and the cancel button hides it and drops the fetched metadata.
     */
    public final void initRichLinkPreview() {
        richLinkView = findViewById(R.id.richLinkView);divider = findViewById(R.id.layoutRichLinkView);
        findViewById(R.id.cancel_link_preview).setOnClickListener(view -> hideLinkPreview());
    }

    /**
     * Shares a contact as an inline vCard 3.0 rather than a file: name, mobile as CELL, email as
     * WORK and, when present, the photo value tagged JPEG. The card text is Base64-encoded without
     * line wraps and suffixed ".vcf" into attachmentPath, and sendMessage recognises the suffix
     * and sends the card inside the message instead of uploading it. Errors are only logged.
     */
    public final void buildContactVCard(GimContact userContact) {
        try {
            isMedia = true;
            VCard selectedContactVcard = new VCard();
            selectedContactVcard.setFormattedName(userContact.getName());selectedContactVcard.addTelephoneNumber(userContact.getMobileNo(), TelephoneType.CELL);selectedContactVcard.addEmail(userContact.getEmail(), EmailType.WORK);if (userContact.getPhoto() != null && !userContact.getPhoto().trim().isEmpty()) { selectedContactVcard.addPhoto(new Photo(userContact.getPhoto(), ImageType.JPEG));}
            attachmentPath = Base64.encodeToString(Ezvcard.write(selectedContactVcard).version(VCardVersion.V3_0).go().getBytes(), Base64.NO_WRAP) +".vcf";
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Adds or replaces one row on the UI thread. A row equal to one already loaded (per
     * ChatClass.equals) is replaced in place and redrawn. Otherwise, isAtLast true appends it at
     * the end and false inserts it at index 0, which is how older pages are prepended.
     */
    public final synchronized void upsertMessage(final ChatClass message, final boolean isAtLast, final boolean scrollToBottom) {
        synchronized (messages) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (isAtLast) {
                        int existingMessageIndex = ChatUI.getMessages(ChatUI.this).indexOf(message);
                        if (existingMessageIndex == -1) {
                            ChatUI.getMessages(ChatUI.this).add(ChatUI.getMessages(ChatUI.this).size(), message);
                            ChatUI.getChatAdapter(ChatUI.this).notifyDataSetChanged();
                        } else {
                            ChatUI.getMessages(ChatUI.this).set(existingMessageIndex, message);
                            ChatUI.getChatAdapter(ChatUI.this).notifyItemChanged(existingMessageIndex);
                        }
                    } else {
                        int existingMessageIndex = ChatUI.getMessages(ChatUI.this).indexOf(message);
                        if (existingMessageIndex == -1) {
                            ChatUI.getMessages(ChatUI.this).add(0, message);
                            ChatUI.getChatAdapter(ChatUI.this).notifyItemInserted(0);
                        } else {
                            ChatUI.getMessages(ChatUI.this).set(existingMessageIndex, message);
                            ChatUI.getChatAdapter(ChatUI.this).notifyItemChanged(existingMessageIndex);
                        }
                    }
                    // && binds tighter than ||, so this reads (near the end and a cbot chat) or
                    // scrollToBottom. In other chats only callers passing scrollToBottom, such as
                    // the send paths, scroll. Scrolling also hides the jump card and clears
                    // unreadCount.
                    if (ChatUI.this.isScrolledNearEnd() && ChatUI.getContactJid(ChatUI.this).startsWith("cbot-nic.in") || scrollToBottom) {
                        ChatUI.this.previewCard.setVisibility(View.GONE);unreadCount = 0;
                        messageList.scrollToPosition(messageList.getAdapter().getItemCount()-1);
                    }
                }
            });
        }
    }

    /**
     * Binds the recorder panel: recordButton starts a recording, micButton stops it, avatarImage
     * is the play/pause button and attachmentContainer the playback row. setAudioControlsVisible
     * calls this each time the panel is shown, so the listeners are set again each time.
     */
    public final void initRecorderViews() {
        callButtonContainer = findViewById(R.id.linearLayoutRecorder);recordTimer = findViewById(R.id.chronometerTimer);recordTimer.setBase(SystemClock.elapsedRealtime());recordButton = findViewById(R.id.imageViewRecord);micButton = findViewById(R.id.imageViewStop);avatarImage = findViewById(R.id.imageViewPlay);attachmentContainer = findViewById(R.id.linearLayoutPlay);audioSeekBar = findViewById(R.id.seekBar);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ChatUI.resetRecordingView(ChatUI.this);ChatUI.startRecording(ChatUI.this);
            }
        });
        micButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatUI.showRecordButton(ChatUI.this);ChatUI.stopRecording(ChatUI.this);
            }
        });
        // If playback is running or nothing has been recorded, a tap stops and releases the
        // player; otherwise it marks playback active and starts it from playbackPosition.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ChatUI.isActive(ChatUI.this) || ChatUI.getAudioFilePath(ChatUI.this) == null) {
                    ChatUI.setActive(ChatUI.this, false);ChatUI.releasePlayer(ChatUI.this);
                } else {
                    ChatUI.setActive(ChatUI.this, true);ChatUI.playAudio(ChatUI.this);
                }
            }
        });
    }

    /**
     * For group chats only, marks every message of the chat read in the store; notifyDataChanged
     * runs in the finally block even when opening or marking fails. Called on back when authType
     * is not 1, and from onStop.
     */
    public final void saveChatSession() {
        try {
            if (isGroup) {
                MessageStore2 dbHelper = new MessageStore2(getApplicationContext());
                try {
                    dbHelper.openDatabase();
                    dbHelper.markChatRead(contactJid.toLowerCase());
                } catch (Exception e){
                    AppLogger.log(e.getMessage(), e);
                } finally {
                    dbHelper.notifyDataChanged();
                }
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Both animations report to this activity, whose AnimationListener callbacks are empty.
     */
    public void loadFadeAnimations() {
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);fadeOutAnimation.setAnimationListener(this);
        fadeAnimation =AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in); fadeAnimation.setAnimationListener(this);
    }

    /**
     * Stores the record that a broadcast shows in its own conversation; no stanza is built or sent
     * here. The caller passes the returned row id to each per-recipient send as the broadcast
     * reference. Returns -1 and stores nothing when the trimmed text is empty and no attachment is
     * staged.
     */
    public final long sendMessage(String message, final String toJID) {
        MessageWrapper wrapper;String wrappedMessageText, messageWithFormat;
        message = message.trim();
        if (message.trim().isEmpty() && !isMedia) {
            return -1;
        }
        messageWithFormat = message;
        // Bold goes innermost and the colour font tag outermost. With bold and italic, "hi"
        // becomes "<i><strong>hi</strong></i>"; with colour as well it becomes "<font
        // color='#ff0000'><i><strong>hi</strong></i></font>".
        if (isBold) {messageWithFormat = "<strong>" + messageWithFormat + "</strong>";}
        if (isItalic) {messageWithFormat = "<i>" + messageWithFormat + "</i>";}
        if (isExpandedMode) { messageWithFormat = "<u>" + messageWithFormat  + "</u>";}
        if (colorText) {messageWithFormat = "<font color='" + fontColor + "'>" + messageWithFormat  + "</font>";}
        wrapper = new MessageWrapper();
        if (tagGroup != null) {
            String tags = "";
            // Checked tag views contribute their tag strings joined by commas, so tags "c" and "i"
            // give "c,i". The trailing comma is cut only when something was added, so no checked
            // tags give "".
            for(int id : tagGroup.getCheckedIds()) { tags = tags + tagGroup.findViewById(id).getTag().toString()  + ",";}
            if (!tags.isEmpty()) { tags = tags.substring(0, tags.length() - 1);}
            wrapper.setTags(tags);
        }
        wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        if (isMedia) {
            wrapper.setContentType(MessageWrapper.ContentType.MEDIA);
            wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
            wrapper.setLocalFile(attachmentPath);
            wrapper.setMediaDescription(messageWithFormat);
            messageWithFormat = attachmentPath;
            wrapper.setMessage(messageWithFormat);
            if (chatType.equals(ChatType.LIST)) {
                wrapper.setListAuthor(UserSession.getAuthorName());
                wrapper.setListAuthorDesignation(UserSession.getDesignation());
                wrapper.setListOffice(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
                wrapper.setListAuthorEmail(UserSession.getEmail());
                wrapper.setListAuthorJid(UserSession.getUserJid());
                wrapper.setListMessagePriority("N");
                wrapper.setListMessage(true);
            }
        } else {
            wrapper.setContentType(MessageWrapper.ContentType.TEXT);
            wrapper.setMessage(messageWithFormat);
            if (chatType.equals(ChatType.LIST)) {
                wrapper.setListAuthor(UserSession.getAuthorName());
                wrapper.setListAuthorDesignation(UserSession.getDesignation());
                wrapper.setListAuthorEmail(UserSession.getEmail());
                wrapper.setListAuthorJid(UserSession.getUserJid());
                wrapper.setListOffice(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
                wrapper.setListMessagePriority("N");
                wrapper.setListMessage(true);
            }
        }
        // The "B" prefix marks this stored broadcast record; the per-recipient sends use G, L or P
        // prefixes.
        String stanzaId = "B" + UUID.randomUUID().toString();
        wrappedMessageText = wrapper.getWrappedMessageToSend();
        ChatClass chatMessage = new ChatClass();
        // The record is stored as already sent ("Y"), with broadcast flag "D", read by the user,
        // and addressed to the broadcast JID.
        chatMessage.setBroadcastYND("D");chatMessage.setMessage(wrappedMessageText);chatMessage.setStanzaId(stanzaId);chatMessage.setIsGroup(isGroup);chatMessage.setList(listMode);chatMessage.setMeReadYN("Y");chatMessage.setSend(true);chatMessage.setAuthorUserName(UserSession.getUserJid());chatMessage.setMessageTags(wrapper.getTags());chatMessage.setChatWithUserName(toJID);
        chatMessage.setSend(true);chatMessage.setSentStatus(ChatClass.SentStatus.SENT);chatMessage.setSent_ackYN("Y");
        if (isMedia) {
            chatMessage.setFileYN("U");chatMessage.setMedia(true);chatMessage.setAttachmentPath(attachmentPath);chatMessage.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_NOT.toString());
            chatMessage.setMessageType(MessageType.typeName(MessageTypeHelper.getFileType(attachmentPath, true)));
            // A gimoji's caption is its name (set by the picker): the stored body is built again with it.
            if (chatMessage.getMessageType().startsWith("GIMOJI")) {
                wrapper.setMediaDescription(defaultMediaDescription);
                chatMessage.setMessage(wrappedMessageText = wrapper.getWrappedMessageToSend());
            }
        } else {
            chatMessage.setMedia(false);chatMessage.setMessageType("TEXT_SENT");
        }
        MessageStore2 dbHelper = new MessageStore2(getApplication());
        chatMessage.setDatetime(new Date());chatMessage.setInsert_time(System.currentTimeMillis());
        chatMessage.setSent_ackYN("Y");
        // The store's row id becomes the return value, and the record is appended to the list with
        // a scroll to the bottom.
        long row_id = dbHelper.insertMessage(chatMessage);
        upsertMessage(chatMessage, true, true);
        return row_id;
    }

    /**
     * Returning false tells the action mode that the menu was not changed.
     */
    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

    /**
     * Used after a recording stops: shows the record button again, hides stop and shows the
     * playback row, with TransitionHelper animating the change.
     */
    public final void showRecordButton() {
        TransitionHelper.beginDelayedTransition(callButtonContainer);recordButton.setVisibility(View.VISIBLE);micButton.setVisibility(View.GONE);attachmentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Starts an outgoing video call to contactJid in CallActivitySfu and closes this screen; with
     * an empty JID only the log line runs. The trigger string is only logged. When contact2 is
     * known, its name, designation and photo go as JSON in b_call_attributes.
     */
    public final void startVideoCall(String trigger) {
        AppLogger.log("__SFU__TT: type: Video, ChatUI " + trigger, null);
        if (contactJid != null && !contactJid.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), CallActivitySfu.class);
            intent.putExtra("b_call_initiator", true);intent.putExtra("b_call_type_video", true);intent.putExtra("b_from", contactJid);
            if (contact2 != null) {
                Map<String, Object> formDataDetails = new HashMap<>();formDataDetails.put("name", contact2.getName());formDataDetails.put("designation", contact2.getDesignation());formDataDetails.put("photo", contact2.getPhoto());intent.putExtra("b_call_attributes", new Gson().toJson(formDataDetails));intent.putExtra("b_call_type_group", false);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * The staging area for a chosen attachment: callIcon holds an image, bottomText the file name
     * and size, callView the tappable container, and attachmentIcon a file-type icon.
     */
    public final void initStagingViews() {
        callIcon = findViewById(R.id.img_staging_image);bottomText = findViewById(R.id.txt_staging_name);callView = findViewById(R.id.view_staging);attachmentIcon = findViewById(R.id.img_staging_icon);
    }

    /**
     * Works like startVideoCall, with b_call_type_video false and the contact's user name added to
     * the attributes JSON.
     */
    public final void startAudioCall(String trigger) {
        AppLogger.log("__SFU__TT: Type: Audio, ChatUI " + trigger, null);
        if (contactJid != null && !contactJid.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), CallActivitySfu.class);
            intent.putExtra("b_call_initiator", true);intent.putExtra("b_call_type_video", false);intent.putExtra("b_from", contactJid);
            Map<String, Object> formDataDetails = new HashMap<>();
            if (contact2 != null) {
                formDataDetails.put("name", contact2.getName());formDataDetails.put("designation", contact2.getDesignation());formDataDetails.put("photo", contact2.getPhoto());formDataDetails.put("uname", contact2.getUserName());
                intent.putExtra("b_call_attributes", new Gson().toJson(formDataDetails));intent.putExtra("b_call_type_group", false);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Flashes a row found by scrollToMessage: the background goes white, then light blue, then
     * transparent over 700 ms, and plays three times in all, reversing each time. ArgbEvaluator
     * blends the colours channel by channel instead of as plain integers.
     */
    public final void flashBackground(View v) {
        ObjectAnimator colorFade = ObjectAnimator.ofInt(v, "backgroundColor", Color.WHITE, Color.parseColor("#bbdefb"), Color.TRANSPARENT);
        colorFade.setDuration(700);colorFade.setEvaluator(new ArgbEvaluator());colorFade.setRepeatMode(ValueAnimator.REVERSE);colorFade.setRepeatCount(2);colorFade.start();
    }
    /**
     * Metadata fetched for the first https link in the input. It is attached Base64-encoded to the
     * next text send and cleared by hideLinkPreview after that send.
     */
    public URLMetaData linkMetaData = null;

    /**
     * Builds, stores and sends one outgoing message to uid. broadcastRefId is the row id of the
     * broadcast record from sendMessage(String, String), or -1. The steps run in order: format the
     * text; fill the wrapper (tags, link preview, media thumbnails, list author); add reply
     * fields; sign text; build the XMPP stanza; store the ChatClass; optionally store a list-reply
     * copy; then show it and send it inline or start an upload.
     */
    public final void sendMessage(String message, String uid, long broadcastRefId) {
        String textMessage = message.trim();
        // Proceeds unless the trimmed text is empty and no attachment is staged, so a media
        // message may have an empty caption.
        if (!(textMessage.trim().isEmpty() && !isMedia)) {
            if (isBold) {
                textMessage = "<strong>" + textMessage + "</strong>";
            }
            if (isItalic) {
                textMessage = "<i>" + textMessage + "</i>";
            }
            if (isExpandedMode) {
                textMessage = "<u>" + textMessage + "</u>";
            }
            if (colorText) {
                textMessage = "<font color='" + fontColor + "'>" + textMessage + "</font>";
            }
            String type;
            String wrappedMessageToSend = "";
            MessageWrapper messageWrapper = new MessageWrapper();
            // Unlike the broadcast record path, tags are set on the wrapper only when at least one
            // tag is checked.
            if (tagGroup != null) {
                String messageTags = "";
                for (int id : tagGroup.getCheckedIds()) {
                    View tagView = tagGroup.findViewById(id);
                    String tag = tagView.getTag().toString();
                    messageTags += tag + ",";
                }
                if (!messageTags.isEmpty()) {
                    messageTags = messageTags.substring(0, (messageTags.length() - 1));
                }
                if (!messageTags.isEmpty()) {
                    messageWrapper.setTags(messageTags);
                }
            }

            // The metadata is serialised with Gson and Base64-encoded without line wraps so it
            // travels inside the wrapped message.
            if (linkMetaData != null) {
                String linkM = new Gson().toJson(linkMetaData);
                messageWrapper.setLinkMetadata(Base64.encodeToString(linkM.getBytes(), Base64.NO_WRAP));
            }

            messageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
            // For media, the caption goes in the media description and the message body is the
            // attachment value; the type checks that follow are derived from that value.
            if (isMedia) {
                String mediaAttachment;
                messageWrapper.setContentType(MessageWrapper.ContentType.MEDIA);
                messageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
                messageWrapper.setLocalFile(attachmentPath);
                messageWrapper.setMediaDescription(textMessage);
                mediaAttachment = attachmentPath;

                /*
                 * Fill thumbnails for preview to show in screen.
                 */
                type = MessageType.typeName(MessageTypeHelper.getFileType(attachmentPath, true));
                // A gimoji's caption is its name (set by the picker), not the image URL.
                if (type.startsWith("GIMOJI")) {
                    messageWrapper.setMediaDescription(defaultMediaDescription);
                }
                // Small previews travel with the message: images are cut to 32x32, videos take a
                // MINI_KIND frame reduced to 40x40, and PDFs use ThumbnailEncoder's page
                // thumbnail. Each also gets file-size info. A failure is logged, and the message
                // goes without them.
                if (type.startsWith("IMAGE_SENT")) {

                    try {
                        Bitmap ThumbImage =
                                ThumbnailUtils.extractThumbnail(BitmapFactory
                                                .decodeFile(attachmentPath), 32, 32);
                        messageWrapper.setThumbNail(ThumbnailEncoder.encodeThumbnail(ThumbImage));
                        messageWrapper.setFileInfo(FileInfoBuilder.fromSize(new File(attachmentPath).length()));
                    } catch (Exception e) {
                        AppLogger.error(e.getMessage(), e);
                    }
                } else if (type.startsWith("VIDEO_SENT")) {
                    try {
                        Bitmap ThumbVideo =
                                ThumbnailUtils.createVideoThumbnail(attachmentPath,
                                        MediaStore.Images.Thumbnails.MINI_KIND);
                        ThumbVideo = ThumbnailUtils.extractThumbnail(ThumbVideo, 40, 40);
                        messageWrapper.setThumbNail(ThumbnailEncoder.encodeThumbnail(ThumbVideo));
                        messageWrapper.setFileInfo(FileInfoBuilder.fromSize(new File(attachmentPath).length()));
                    } catch (Exception e) {
                        AppLogger.error(e.getMessage(), e);
                    }
                } else if (type.startsWith("PDF_SENT")) {

                    try {
                        messageWrapper.setThumbNail(ThumbnailEncoder.pdfThumbnail(new File(attachmentPath)));
                        messageWrapper.setFileInfo(FileInfoBuilder.fromSize(new File(attachmentPath).length()));
                    } catch (Exception e) {
                        AppLogger.error(e.getMessage(), e);
                    }
                }
                messageWrapper.setMessage(mediaAttachment);
                if (chatType.equals(ChatType.LIST)) {
                    messageWrapper.setListAuthor(UserSession.getName());
                    messageWrapper.setListAuthorDesignation(UserSession.getDesignation());
                    messageWrapper.setListAuthorEmail(UserSession.getEmail());
                    messageWrapper.setListAuthorJid(UserSession.getJid());
                    messageWrapper.setListMessagePriority("N");
                    messageWrapper.setListOffice(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
                    messageWrapper.setListMessage(true);
                }
            } else {
                messageWrapper.setContentType(MessageWrapper.ContentType.TEXT);
                messageWrapper.setMessage(textMessage);
                if (chatType.equals(ChatType.LIST)) {
                    messageWrapper.setListAuthor(UserSession.getName());
                    messageWrapper.setListAuthorDesignation(UserSession.getDesignation());
                    messageWrapper.setListAuthorEmail(UserSession.getEmail());
                    messageWrapper.setListAuthorJid(UserSession.getJid());
                    messageWrapper.setListMessagePriority("N");
                    messageWrapper.setListOffice(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
                    messageWrapper.setListMessage(true);
                }
            }

            /*
             * Check is there any message to reply
             */
            String listAuthorJID = "";
            // Reply fields are filled only when exactly one message is selected. In either reply
            // mode the preview panel is hidden afterwards.
            if (isSending || hasPendingMedia) {
                if (selectedMessages.size() == 1) {
                    MessageWrapper m = new MessageWrapper(selectedMessages.get(0).getMessage());
                    messageWrapper.setResponseType(MessageWrapper.WrapperType.REPLY);
                    messageWrapper.setOriginalMessage(m.getMessage());
                    // Image replies carry a 50x50 scaled copy of the original as metadata so the
                    // quote can show it. Gimoji replies carry the original body, which for a
                    // gimoji is its URL.
                    if (selectedMessages.get(0).getMessageType().startsWith("IMAGE")) {
                        messageWrapper.setOriginalMessageMetaData(ThumbnailEncoder.encodeImage(
                                new ThumbnailEncoder(getApplicationContext()).loadScaled(selectedMessages.get(0).getAttachmentPath(), 50, 50)));
                    } else if (selectedMessages.get(0).getMessageType().startsWith("GIMOJI")) {
                        messageWrapper.setOriginalMessageMetaData(messageWrapper.getOriginalMessage());
                        messageWrapper.setOriginalMessage(m.getMessage());
                    }

                    // For other media the quoted text becomes a short label. A shared contact
                    // shows "Contact - " plus the vCard's name, or "Contact  " when the card
                    // cannot be read; any other file shows the part after its last '/'.
                    if (selectedMessages.get(0).isMedia() && !selectedMessages.get(0).getMessageType().startsWith("GIMOJI")) {
                        if (selectedMessages.get(0).getMessageType().startsWith("VCF_")) {
                            try {
                                // Reverses buildContactVCard: removes the ".vcf" ending and
                                // decodes the Base64 card text (flag 2 is NO_WRAP) before ez-vcard
                                // parses it.
                                byte[] vcfBytes = Base64.decode(messageWrapper.getOriginalMessage().replaceAll(".vcf", ""), 2);
                                VCard vCard = Ezvcard.parse(new String(vcfBytes)).first();
                                if (vCard != null) {
                                    messageWrapper.setOriginalMessage("Contact - " + vCard.getFormattedName().getValue());
                                }
                            } catch (Exception e) {
                                messageWrapper.setOriginalMessage("Contact  ");
                            }
                        } else {
                            try {
                                messageWrapper.setOriginalMessage(m.getMessage().substring(m.getMessage().lastIndexOf('/') + 1));
                            } catch (Exception e) {
                                messageWrapper.setOriginalMessage(m.getMessage());
                            }
                        }
                    }

                    // A message relayed by the list bot is quoted under its list author and
                    // designation, and that author's JID becomes the target for a private reply or
                    // a list-reply copy. Any other message is quoted under its author JID, with
                    // name and designation resolved by the adapter.
                    String jid = selectedMessages.get(0).getAuthorJid().split("@")[0];
                    if (jid.contains("lbot-nic.in")) {
                        messageWrapper.setOriginalMessageAuthor(m.getListAuthor() + " ," + m.getListAuthorDesignation());
                        listAuthorJID = m.getListAuthorJid();
                    } else {
                        listAuthorJID = selectedMessages.get(0).getAuthorJid();
                        messageWrapper.setOriginalMessageAuthor(selectedMessages.get(0).getAuthorJid());
                        messageWrapper.setAuthorName(chatAdapter.resolveName(selectedMessages.get(0).getAuthorJid()));
                        messageWrapper.setAuthorDesignation(chatAdapter.resolveDesignation(selectedMessages.get(0).getAuthorJid()));
                    }
                    // The original's time, stanza id and content type let the quote be shown and
                    // navigated to, as showOriginalMessagePopup does here.
                    messageWrapper.setOriginalMessageTime(selectedMessages.get(0).getDatetime().getTime());
                    messageWrapper.setOriginalMessageId(selectedMessages.get(0).getStanzaId());
                    messageWrapper.setOriginalMessageContentType(m.getContentType());
                } else {
                    listAuthorJID = "";
                }

                downloadLayout.setVisibility(View.GONE);
            }

            /*
             * Prepare Chat Object to insert in data base..
             */
            ChatClass chatClass = new ChatClass();

            // Text messages only: FmtKeyManager, built over the message plus the media
            // description, yields an HMAC key, a signature and an HMAC value. The HMAC value
            // becomes the row's tid and is sent in an FmtTwoExtension. The organisation public key
            // and its signature come from preferences, with depth "0".
            if (!isMedia) {
                FmtKeyManager fmtKeyManager = new FmtKeyManager(messageWrapper.getMessage() + messageWrapper.getMediaDescription());
                messageWrapper.setFmt_hmac_key(fmtKeyManager.getKey());
                messageWrapper.setFmt_tsig(fmtKeyManager.getSignature());
                messageWrapper.setFmt_org_pub(PreferenceStore.getValue(GIMApplication.getAppContext(), "ORG_PUB_KEY"));
                messageWrapper.setFmt_org_pub_sig(PreferenceStore.getValue(GIMApplication.getAppContext(), "ORG_PUB_KEY_SIG"));
                messageWrapper.setFmt_depth("0");
                String tid = fmtKeyManager.getHmac();
                chatClass.setTid(tid);
            }


            // Stanza ids are a type letter plus a random UUID: "G" for groups, "L" for list chats
            // and "P" otherwise, e.g. "G1b4e…". A recall later reuses the id with "R_" in front.
            String stanzaPrefix = listMode ? "L" : "P";
            String stanzaID = (isGroup ? "G" : stanzaPrefix) + UUID.randomUUID();
            wrappedMessageToSend = messageWrapper.getWrappedMessageToSend();
            Message xmppMessage;
            try {
                // A list message is addressed to the bot JID from the GIM_DEFAULT_BOT preference,
                // which has a built-in default when unset, and its body wraps the message together
                // with the intended uid. Other chats address uid directly.
                if (listMode) {
                    xmppMessage = new Message(PreferenceStore2.getString("GIM_DEFAULT_BOT", CryptoUtils.decodeBase64ToUtf8(String.format(link.linkTo('T'))), getApplicationContext()), messageWrapper.getWrappedListMessageToSend(wrappedMessageToSend, uid));
                } else {
                    xmppMessage = new Message(uid, wrappedMessageToSend);
                }
            } catch (XmppStringprepException e) {
                xmppMessage = null;
                AppLogger.error(e.getMessage(), e);
            }
            // A JID that fails stringprep leaves no stanza, so nothing is stored or sent for this
            // recipient.
            if (xmppMessage == null) return;

            // Broadcast copies point back to the stored broadcast record through broadcastRefId.
            if (chatType == ChatType.BROADCAST) {
                chatClass.setBroadcastYND("Y");
                chatClass.setBroadcastRefId(broadcastRefId);
            } else {
                chatClass.setBroadcastYND("N");
            }
            xmppMessage.setStanzaId(stanzaID);
            // List messages carry no delivery receipt request. For the rest, the receipt id is
            // stored so a later receipt can be matched to this row.
            if (!listMode) {
                String delReceiptId = DeliveryReceiptRequest.addTo(xmppMessage);
                chatClass.setDeliveryReceiptId(delReceiptId);
            }

            chatClass.setMessage(wrappedMessageToSend);

            chatClass.setStanzaId(stanzaID);
            chatClass.setIsGroup(isGroup);
            chatClass.setList(listMode);
            chatClass.setMeReadYN("Y");
            chatClass.setSend(true);
            chatClass.setAuthorUserName(UserSession.getJid());
            chatClass.setMessageTags(messageWrapper.getTags());
            // Stored with acknowledgement flag "E", the state the copy transcript marks as "[UD]".
            chatClass.setSent_ackYN("E");
            if (isMedia) {
                chatClass.setFileYN("U");
                chatClass.setMedia(true);
                chatClass.setAttachmentPath(attachmentPath);
                chatClass.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_NOT.toString());
                String fileType = MessageType.typeName(MessageTypeHelper.getFileType(attachmentPath, true));
                chatClass.setMessageType(fileType);
            } else {
                chatClass.setMedia(false);
                chatClass.setMessageType("TEXT_SENT");
            }

            chatClass.setInsert_time(System.currentTimeMillis());
            // Group and list rows also record the group JID, so they belong to that conversation.
            if (isGroup || listMode) {
                chatClass.setGroupJid(uid);
            }
            chatClass.setChatWithUserName(uid);

            // A private reply is stored as a one-to-one chat with the original author
            if ((isGroup || listMode) && hasPendingMedia) {
                chatClass.setChatWithUserName(listAuthorJID);
                chatClass.setIsGroup(false);
                chatClass.setList(false);

            }

            // The tid computed above travels in an FmtTwoExtension, and only for text messages,
            // where it was computed.
            if (!isMedia) {
                xmppMessage.addExtension(new FmtTwoExtension(chatClass.getTid(), ""));
            }

            // insertChat returns the new row id; showing and sending below happen only when it is
            // positive.
            MessageStore2 messageStore2 = new MessageStore2(getApplication());
            long rowId = messageStore2.insertChat(chatClass);
            boolean isFanOut = false;
            String listMsgId = "";
            MessageWrapper listReplyWrapper = null;
            // Fan-out case: a public reply in a group to a message relayed by the list bot. A
            // second copy with a fresh "LR_" stanza id, marked as a list reply and carrying the
            // user's name, designation and office, is stored as a one-to-one chat with the
            // original list author. It is sent to that author after the group message.
            if (isGroup && isSending && !hasPendingMedia && selectedMessages.size() > 0 && selectedMessages.get(0).getAuthorJid() != null && selectedMessages.get(0).getAuthorJid().split("@")[0].contains("lbot-nic.in")) {
                isFanOut = true;

                listMsgId = "LR_" + UUID.randomUUID();
                try {
                    ChatClass fanChat = (ChatClass) chatClass.clone();
                    MessageWrapper orgMessage = new MessageWrapper(selectedMessages.get(0).getMessage());
                    listReplyWrapper = (MessageWrapper) messageWrapper.clone();
                    listReplyWrapper.setListAuthorJid(uid);
                    listReplyWrapper.setListAuthor(UserSession.getName());
                    listReplyWrapper.setListAuthorDesignation(UserSession.getDesignation());
                    listReplyWrapper.setListOffice(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
                    listReplyWrapper.setListReply(true);
                    fanChat.setMessage(listReplyWrapper.getWrappedMessageToSend());
                    fanChat.setStanzaId(listMsgId);
                    fanChat.setIsGroup(false);
                    fanChat.setList(false);
                    fanChat.setChatWithUserName(orgMessage.getListAuthorJid());

                    // The copy is stored only when the original message names its list author's
                    // JID.
                    if (orgMessage.getListAuthorJid() != null && !orgMessage.getListAuthorJid().isEmpty()) {
                        messageStore2.insertChat(fanChat);
                    }
                } catch (CloneNotSupportedException e) {
                    AppLogger.error(e.getMessage(), e);
                }
            }

            // UPLOADING is set on the in-memory row before it is shown; the offline branch
            // replaces it with UPLOAD_FAILED.
            if (rowId > 0) {
                chatClass.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOADING.toString());
                chatClass.setId(rowId);
                // Offline: the user is told, the row is shown as failed, and nothing is sent or
                // uploaded.
                if (!MessageTypeHelper.isNetworkAvailable(getApplicationContext())) {
                    SKToast.showAt(getApplicationContext(), "Please check internet connectivity", SKToast.POSITION.BOTTOM);
                    chatClass.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString());
                    // Private replies and broadcast copies are not added to this screen's list.
                    // The former are stored under the author's one-to-one chat, and a broadcast
                    // shows only the record added by sendMessage(String, String). The insert runs
                    // 200 ms later on the handler.
                    if (!hasPendingMedia && chatType != ChatType.BROADCAST) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ChatUI.upsertMessage(ChatUI.this, chatClass, true, true);
                            }
                        }, 200);
                    }
                } else {
                    if (!hasPendingMedia && chatType != ChatType.BROADCAST) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ChatUI.upsertMessage(ChatUI.this, chatClass, true, true);
                            }
                        }, 200);
                    }

                    // Plain text, gimojis (sent as a URL) and shared contacts (a card ending in
                    // "vcf") travel inside the stanza; any other attachment is uploaded first.
                    if (!isMedia || chatClass.getMessageType().startsWith("GIMOJI") || attachmentPath.endsWith("vcf")) {
                        if (isGroup && !listMode) {
                            // In group chats, a private reply goes encrypted one-to-one to the
                            // original author only, and nothing is sent when no author JID is
                            // known. Ordinary group messages go through sendGroupMessage.
                            if (hasPendingMedia) {
                                if (listAuthorJID != null && !listAuthorJID.isEmpty()) {
                                    try {
                                        xmppMessage.setTo(JidCreate.from(listAuthorJID));
                                        xmppMessage.setFrom(JidCreate.from(UserSession.getJid()));
                                    } catch (XmppStringprepException e) {
                                        AppLogger.error("Exception!: " + e.getLocalizedMessage(), e);
                                    }
                                    GIMXMPPConnection.getInstance(getApplicationContext()).sendEncryptedMessage(xmppMessage);
                                }
                            } else {
                                GIMXMPPConnection.getInstance(getApplicationContext()).sendGroupMessage(uid, xmppMessage);
                                if (isFanOut) {
                                    if (listReplyWrapper != null) {
                                        try {
                                            // The fan-out copy keeps its stored "LR_" stanza id
                                            // and goes encrypted to the list author. If cloning
                                            // failed earlier, the user sees "Unable to send
                                            // message" instead.
                                            Message replyMessage = new Message(listAuthorJID, listReplyWrapper.getWrappedMessageToSend());
                                            replyMessage.setStanzaId(listMsgId);
                                            replyMessage.setTo(JidCreate.from(listAuthorJID));
                                            replyMessage.setFrom(JidCreate.from(UserSession.getJid()));
                                            GIMXMPPConnection.getInstance(getApplicationContext()).sendEncryptedMessage(replyMessage);
                                        } catch (Exception e) {
                                            AppLogger.error(e.getMessage(), e);
                                        }
                                    } else {
                                        try {
                                            SKToast.show(getApplicationContext(), "Unable to send message");
                                        } catch (Exception e) {
                                            AppLogger.error(e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        } else {
                            // One-to-one chats, broadcast copies and list messages (already
                            // addressed to the bot) go as one encrypted stanza.
                            GIMXMPPConnection.getInstance(getApplicationContext()).sendEncryptedMessage(xmppMessage);
                        }
                    } else {
                        // The upload job is described as JSON for UploadTask: the local path as
                        // file, remote and root path, the stanza id, the caption as remarks, group
                        // or list flags, the group JID when relevant, and the stored wrapped
                        // message.
                        GIMXMPPFileTransferObject gimxmppFileTransferObject = new GIMXMPPFileTransferObject();
                        gimxmppFileTransferObject.setFileName(attachmentPath);
                        gimxmppFileTransferObject.setStanzaId(stanzaID);
                        gimxmppFileTransferObject.setGroupMessages(isGroup || listMode);
                        gimxmppFileTransferObject.setRemotePath(attachmentPath);
                        gimxmppFileTransferObject.setRootPath(attachmentPath);
                        gimxmppFileTransferObject.setRemarks(textMessage);
                        if (isGroup || listMode) {
                            gimxmppFileTransferObject.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                            gimxmppFileTransferObject.setGroupjid(uid);
                            gimxmppFileTransferObject.setGroupMessages(true);
                        } else {
                            gimxmppFileTransferObject.setGroupMessages(false);
                        }
                        gimxmppFileTransferObject.setJid(uid);
                        gimxmppFileTransferObject.setListMessages(listMode);
                        gimxmppFileTransferObject.setMessageWrapper(chatClass.getMessage());

                        String transferSerializer = new Gson().toJson(gimxmppFileTransferObject);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After a 200 ms delay on the handler, transferStatus is marked
                                // UPLOADING under the stanza id, and then the task starts.
                                GIMApplication.transferStatus.put(stanzaID, "UPLOADING");
                                new UploadTask(GIMXMPPConnection.getInstance(getApplicationContext()).getConnection(), ChatUI.this, ChatUI.getChatAdapter(ChatUI.this), messageList, null).execute(transferSerializer);
                            }
                        }, 200);
                    }
                }
            }
            // Clears the link metadata and hides the preview once this recipient has been handled.
            hideLinkPreview();
        }
    }


    /**
     * Reads the whole gimojis.json asset into one string, sizing the buffer from available().
     * Returns null when the asset cannot be opened or read.
     */
    public final String readGimojisJson() {
        String json = null;
        try {
            InputStream inputStream = getApplicationContext().getAssets().open("gimojis.json");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            return json;
        }
        return json;
    }
    public  LinearLayout                messageTextBoxLayout;
    public  long                        mediaSize                           = 0L;
    public  View                        mediaLayout;
    public  View                        messageLayout;
    public  TextView                    messageTextBox;
    public  ImageView                   mediaAttachment;
    public  String                      broadcastJids;
    public  boolean                     isHighlight             = false;

    /**
     * Hides the soft keyboard using the focused view's window token. With nothing focused it uses
     * a new unattached view, so there is still a view to take a token from.
     */
    public final void hideKeyboard(final Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        inputMethodManager.hideSoftInputFromWindow(
             (currentFocus == null ? new View(activity) : currentFocus).getWindowToken(), 0);
    }

    /**
     * Returns true when the permission is already held, and always before Android 6, where
     * permissions are granted at install. Otherwise it requests the permission with permissionCode
     * and returns false. The answer reaches onRequestPermissionsResult, where codes 9 and 10
     * resume the camera and audio actions.
     */
    public final boolean requestPermission(String permission, int permissionCode) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (shouldShowRequestPermissionRationale(permission)) {
                requestPermissions(new String[]{permission}, permissionCode);
            } else {
                requestPermissions(new String[]{permission}, permissionCode);
            }
            return false;
        }
    }

    public  BottomSheetDialog           bottomSheet;
    /**
     * Caption returned by the single-image preview; sendMessage() uses it instead of the input
     * while hasDescription is set.
     */
    public  String						fileDescription;
    public  boolean						actionModeOn			= false;
    public  boolean						isTextSending			= false;
    public  boolean                     isAttachmentBoxOn 	    = false;
    public  boolean                     hasMedia                = false;

    /**
     * Send-button path. When a preview has returned a caption (request 5000), hasDescription makes
     * that caption the text; otherwise the input is read and emptied. The saved draft is cleared,
     * and the sends are posted to a new handler, so they run after this click returns.
     */
    public void sendMessage() {
        final String message;
        if (hasDescription) {
            message             = fileDescription;
            hasDescription       = false;
        }
        else
        {
            message		= messageInput.getText().toString();
            messageInput.setText("");
        }
        PreferenceStore2.putString("LAST_TYPED_MESSAGE", "", GIMApplication.getContext());

        Handler handler		= new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String	jidsArray[]		= getContactJid(ChatUI.this).split(",");
                long	schedule		= -1;

                // For a broadcast, the record is stored first and its row id goes to one copy per
                // member JID; otherwise each comma-separated part of contactJid gets the message
                // with reference -1.
                if (chatType        ==      ChatType.BROADCAST) {
                    schedule        = sendMessage(ChatUI.this, message, getContactJid(ChatUI.this));
                    jidsArray       = getBroadcastJids(ChatUI.this).split(",");
                }

                for(String jid : jidsArray) {
                    if (jid != null && !jid.trim().isEmpty()) {
                        sendMessage(ChatUI.this, message, jid.trim(), schedule);
                    }
                }

                // Both reply modes end, and the composer is reset once every recipient has been
                // handled.
                hasPendingMedia	= false;
                isSending	    = false;
                resetComposer();
            }
        });
    }

    //region Attachment Options Window
    public void showAttachmentOptions() {
        // Builds the attachment bottom sheet once, from onCreate; the attachment button later only
        // shows it. Camera asks for permission with code 9 and audio with code 10, and
        // onRequestPermissionsResult retries those actions when they are granted.
        View bottomSheetView = getLayoutInflater().inflate(R.layout.modal_bottomsheet, null);
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(bottomSheetView);
        bottomSheet.setCanceledOnTouchOutside(true);
        bottomSheet.setCancelable(true);

        LinearLayout cameraButton = (LinearLayout) bottomSheetView.findViewById(R.id.camera);
        cameraButton.setClickable(true);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermission(ChatUI.this, "android.permission.CAMERA", 9)) {
                    applyShareType(ChatUI.this, Define.SHARETYPE.CAM);
                }
            }
        });

        LinearLayout attachFileButton = (LinearLayout) bottomSheetView.findViewById(R.id.file);
        attachFileButton.setClickable(true);
        attachFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyShareType(ChatUI.this, Define.SHARETYPE.DOC);
            }
        });

        LinearLayout attachmentsButton = (LinearLayout) bottomSheetView.findViewById(R.id.gallery);
        attachmentsButton.setClickable(true);
        attachmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyShareType(ChatUI.this, Define.SHARETYPE.IMAGE);
            }
        });

        LinearLayout audioButton = (LinearLayout) bottomSheetView.findViewById(R.id.record_audio);
        audioButton.setClickable(true);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (bottomSheet != null) {
                        bottomSheet.hide();
                    }
                } catch (Exception e) {
                    AppLogger.logError(e.getMessage(), e);
                }

                if (checkPermission(ChatUI.this, "android.permission.RECORD_AUDIO", 10)) {
                    setAudioControlsVisible(true);
                }
            }
        });

        // This also binds audioControls, which resetComposer hides, so this method has to run
        // before resetComposer; onCreate calls it during setup.
        audioControls = (LinearLayout) findViewById(R.id.view_audio_controls);
        audioControls.setClickable(true);
        audioControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getVisibility() != View.VISIBLE) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        });

        // ******* AudioControls Close
        findViewById(R.id.CloseaudioControls).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the recorder panel drops the staged recording.
                audioControls.setVisibility(View.GONE);
                adjustMessageListMargin(ChatUI.this);
                isMedia         = false;
                attachmentPath  = null;
            }
        });

        LinearLayout shareLocationButton = (LinearLayout) bottomSheetView.findViewById(R.id.contact_share);
        shareLocationButton.setClickable(true);
        shareLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyShareType(ChatUI.this, Define.SHARETYPE.CONTACT);
            }
        });
    }
    //endregion

    public final void restoreTypedMessage() {
        // Restores a draft saved by saveDraftMessage as {"JID": ..., "MSG": ...}, but only into
        // the chat whose JID matches. The stored draft is cleared afterwards whether or not it was
        // used.
        try {
            Map map;
            String messageJson      = PreferenceStore2.getString("LAST_TYPED_MESSAGE", "", GIMApplication.getContext());

            if (messageJson != null && !messageJson.isEmpty()) {
                Gson fileTransferSerializer = new Gson();
                map             = fileTransferSerializer.fromJson(messageJson, Map.class);

                if (contactJid.equals(map.get("JID"))) {
                    messageInput.setText((CharSequence) map.get("MSG"));
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }

        PreferenceStore2.putString("LAST_TYPED_MESSAGE", "", GIMApplication.getContext());
    }

    /**
     * Sets the list's bottom margin to the bottom container's height once a layout pass has
     * measured it; a container 180 px tall gives a 180 px margin, so the last message is not
     * hidden behind the composer. The listener removes itself after the first nonzero measurement,
     * and each call adds a new listener.
     */
    public final void adjustMessageListMargin() {
        final LinearLayout mainContainer = (LinearLayout) findViewById(R.id.linear_bottom_content);

        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int measuredHeight = mainContainer.getMeasuredHeight();
                if(measuredHeight > 0) {
                    mainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    ViewGroup.MarginLayoutParams params	= (ViewGroup.MarginLayoutParams) messageList.getLayoutParams();
                    params.setMargins(params.leftMargin,params.topMargin,params.rightMargin, measuredHeight);
                    messageList.setLayoutParams(params);
                }

            }
        } );
    }

    /**
     * Both permission checks must return 0 for the panel to change; otherwise the user is told to
     * grant them. The recorder views are bound again on every call.
     */
    public void setAudioControlsVisible(boolean visible) {

        if (PermissionHelper.checkPermission(this,"android.permission.RECORD_AUDIO") == 0 &&
            PermissionHelper.checkPermission(this,"android.permission.READ_EXTERNAL_STORAGE") == 0) {
            initRecorderViews();
            if (visible) {
                findViewById(R.id.view_audio_controls).setVisibility(View.VISIBLE);
            }
            else  {
                findViewById(R.id.view_audio_controls).setVisibility(View.GONE);
            }
        }
        else {
            SKToast.showToast(getApplicationContext(),"Please provide permissions to read/write and audio record",SKToast.POSITION.CENTRE);
        }
    }

    /**
     * Clears actionModeOn and reports the item as not handled.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        actionModeOn	= false;
        return false;
    }
    public LinearLayout	messageContainer;
    /**
     * Shows the selection bars the first time a message is selected and recomputes the list
     * margin; the argument is not used.
     */
    public final void showBottomContainer(boolean forShow) {
        if (avatarContainer.getVisibility()	!= View.VISIBLE) {
            avatarContainer.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) messageList.getLayoutParams();
            adjustMessageListMargin();
        }
    }
    //endregion

    //region Forward And Reply Messages
    public     Dialog                   popupDialog;

    /**
     * Only forwards and replies that carry an original message or its metadata get the quote
     * popup.
     */
    public void showForwardOrReplyPopup(ChatClass cc) {
        if (cc != null) {
            MessageWrapper mw	= new MessageWrapper(cc.getMessage());

            if ((mw.getResponseType() == MessageWrapper.WrapperType.FORWARD || mw.getResponseType() == MessageWrapper.WrapperType.REPLY) &&
                (mw.isHasOriginalMessage() || mw.isHasOriginalMessageMetaData())) {
                popupDialog = new Dialog(this);
                showOriginalMessagePopup(mw);
                popupDialog.show();
            }
        }
    }
    //endregion

    public final void scrollToMessage(String stanzaId) {
        // Finds the stored row id of the quoted message; only a positive id is acted on.
        long searchId =  new MessageStore2(this.getApplication()).getIdByStanzaId(stanzaId, true);

        if (searchId > 0) {
            // Target is older than the oldest loaded message: load the missing ones and go to the top
            if (messages.size() > 0 && searchId < messages.get(0).getId()) {
                try {
                    List<ChatClass> list        = new MessageStore2(getApplicationContext()).loadMessages(contactJid, MESSAGE_LOAD_LIMIT,
                                                  messages.get(0).getDatetimeInMillis(), searchId);
                    // The gap between the oldest loaded message and the target is loaded and
                    // inserted at index 0 from the end backwards, so [m1, m2, m3] ends up as m1,
                    // m2, m3 ahead of the old first row. The list then scrolls to the top.
                    for(int i = list.size() - 1; i >= 0; i--) {
                        upsertMessage(list.get(i), false, false);
                    }
                } catch (Exception e) {
                    AppLogger.logError(e.getMessage(), e);
                }
                messageList.scrollToPosition(0);
            }
            else {
                // A loaded target is found by scanning down from the newest row. After the scroll,
                // the flash waits 200 ms so the row's view has been laid out.
                for(int i = messages.size() - 1; i > 0; i--) {
                    if (messages.get(i).getId() == searchId) {
                        messageList.scrollToPosition(i);

                        final int index = i;
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                View view = messageList.getLayoutManager().findViewByPosition(index);
                                triggerFlash(ChatUI.this, view);
                            }
                        }, 200);

                        return;
                    }
                }
            }
        }
    }

    /**
     * Stages a chosen attachment. Several files (uriList) go to a preview screen with result code
     * 6000: PreviewImageList when every path has a supported MIME type, PreviewFiles otherwise. A
     * single image goes to Preview with code 5000, whose returned caption triggers sendMessage.
     * Other single files stay staged with a type icon until Send. mediaType is not used.
     */
    public final void showAttachmentPreview(final String _mediaFilePath, int mediaType, ArrayList<String> uriList) {
        String 		description	= "";
        boolean		isMultiple	= false;

        callView.setVisibility(View.VISIBLE);
        isMedia	= true;
        attachPanel.setVisibility(View.VISIBLE);
        String fName = "";

        if (_mediaFilePath != null) {
            fName	= _mediaFilePath.substring(_mediaFilePath.lastIndexOf('/') + 1);
        }

        File imgFile = null;
        if (_mediaFilePath != null) {
            imgFile = new  File(_mediaFilePath);
        }

        if(imgFile != null) {
            if(!imgFile.exists()) {
                Toast.makeText(GIMApplication.getContext(), "The file not exists! ", Toast.LENGTH_SHORT).show();
                resetComposer();
            }
            else {
                if(_mediaFilePath != null) {
                    // The caption is the file name, plus the formatted size in brackets when
                    // mediaSize is positive.
                    description	    = fName + (mediaSize > 0? " (" + FileInfoBuilder.formatSize(mediaSize) + ") ": "");
                    bottomText.setText(description);

                    callView.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            File file	= new File(_mediaFilePath);
                            if (file.exists()) {
                                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                                    try {
                                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                        m.invoke(null);
                                    } catch(Exception e){
                                        AppLogger.logError(e.getMessage(), e);
                                    }
                                }
                                FileOpener.openFile(file);
                            }
                            else {
                                Toast.makeText(GIMApplication.getContext(), "The file not exists! ", Toast.LENGTH_SHORT).show();
                                resetComposer();
                            }
                        }
                    });
                }
            }
        }

        // The preview screens get one target JID: the last non-empty part of the recipient list,
        // trimmed.
        String[] jidsArray		= contactJid.split(",");
        String   toJid		    = null;

        if (chatType       == ChatType.BROADCAST) {
            jidsArray	    = broadcastJids.split(",");
        }

        for(String jid : jidsArray) {
            if (jid != null && !jid.trim().isEmpty()) {
                toJid	= jid.trim();
            }
        }

        Intent mediaIntent;

        if (uriList != null) {
            if (uriList.size() == 0) {
                Toast.makeText(GIMApplication.getContext(), "Files not supported ", Toast.LENGTH_SHORT).show();
                resetComposer();
                return;
            }

            // isMultiple ends true only when every path is supported. The first unsupported type
            // sets it false and stops the loop, so ["a.jpg", "b.xyz"] goes to PreviewFiles.
            for(String path : uriList) {
                String mimeType  =   MediaTypes2.getMimeType(path);
                if (!MediaTypes2.isSupported(mimeType)) {
                        isMultiple           = false;
                        break;
                }
                else {
                        isMultiple           = true;
                }
            }

            if (isMultiple) {
                mediaIntent     = new Intent(this, PreviewImageList.class);
                mediaIntent.putExtra("image", true);
            }
            else {
                    mediaIntent     = new Intent(this, PreviewFiles.class);
            }

            mediaIntent.putStringArrayListExtra("uriList", uriList);
            mediaIntent.putExtra("chatWithJid", contactJid);
            mediaIntent.putExtra("tojid", toJid);
            mediaIntent.putExtra("broadcastJids", chatType == ChatType.BROADCAST ? broadcastJids : null);
            mediaIntent.putExtra("hasStagedMedia", isMedia);
            mediaIntent.putExtra("isListMessage", listMode);
            mediaIntent.putExtra("isListMessage", listMode);
            mediaIntent.putExtra("isListMessage", listMode);
            mediaIntent.putExtra("isGroupMessage", isGroup);
            mediaIntent.putExtra("hasStagedMedia", isMedia);
            startActivityForResult(mediaIntent, 6000);
            return ;
        }

        // Non-image files get an icon by extension (Word, PDF, Excel, PowerPoint, video) and the
        // generic document icon otherwise, including when no path is given.
        int resourceId                  = R.drawable.gim_documents;
        if (_mediaFilePath != null) {
                // Extensions are compared in lower case, so "PHOTO.JPG" counts as an image.
                if (_mediaFilePath.toLowerCase().endsWith(".jpg") || _mediaFilePath.toLowerCase().endsWith(".jpeg") ||
                _mediaFilePath.toLowerCase().endsWith(".png") || _mediaFilePath.toLowerCase().endsWith(".gif")) {
                attachmentIcon.setVisibility(View.GONE);
                Uri photoUri = Uri.fromFile(new File(_mediaFilePath));
                new StringBuilder().append("filepath ").append(_mediaFilePath);
                if (photoUri != null) {
                    mediaIntent     = new Intent(this, Preview.class);
                    mediaIntent.putStringArrayListExtra("uriList", uriList);
                    mediaIntent.putExtra("chatWithJid", contactJid);
                    mediaIntent.putExtra("imageUri", _mediaFilePath);
                    mediaIntent.putExtra("tojid", toJid);
                    mediaIntent.putExtra("hasStagedMedia", isMedia);
                    mediaIntent.putExtra("isListMessage", listMode);
                    mediaIntent.putExtra("isListMessage", listMode);
                    mediaIntent.putExtra("isListMessage", listMode);
                    mediaIntent.putExtra("isGroupMessage", isGroup);
                    mediaIntent.putExtra("hasStagedMedia", isMedia);
                    startActivityForResult(mediaIntent, 5000);
                }
                callView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        File file	= new File(_mediaFilePath);
                        if (file.exists()) {
                            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                                try {
                                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                    m.invoke(null);
                                } catch(Exception e){
                                    AppLogger.logError(e.getMessage(), e);
                                }
                            }
                            FileOpener.openFile(file);
                        }
                        else {
                            Toast.makeText(GIMApplication.getContext(), "The file not exists! ", Toast.LENGTH_SHORT).show();
                            resetComposer();
                        }
                    }
                });
            }
            else if (_mediaFilePath.toLowerCase().endsWith(".doc") || _mediaFilePath.toLowerCase().endsWith(".docx")) {
                attachmentIcon.setVisibility(View.VISIBLE);
                callIcon.setVisibility(View.GONE);
                resourceId         = R.drawable.gim_words;
                attachmentIcon.setImageResource(resourceId);
            }
            else if (_mediaFilePath.toLowerCase().endsWith(".pdf")) {
                attachmentIcon.setVisibility(View.VISIBLE);
                callIcon.setVisibility(View.GONE);
                resourceId         = R.drawable.gim_pdfs;
                attachmentIcon.setImageResource(resourceId);
            }
            else if (_mediaFilePath.toLowerCase().endsWith(".xls") || _mediaFilePath.toLowerCase().endsWith(".xlsx")) {
                attachmentIcon.setVisibility(View.VISIBLE);
                callIcon.setVisibility(View.GONE);
                resourceId         = R.drawable.gim_excels;
                attachmentIcon.setImageResource(resourceId);
            }
            else if (_mediaFilePath.toLowerCase().endsWith(".ppt") || _mediaFilePath.toLowerCase().endsWith(".pptx")) {
                attachmentIcon.setVisibility(View.VISIBLE);
                callIcon.setVisibility(View.GONE);
                resourceId         = R.drawable.gim_powerpoints;
                attachmentIcon.setImageResource(resourceId);
            }
            else if ((_mediaFilePath.toLowerCase().endsWith(".mkv")) ||
                    _mediaFilePath.toLowerCase().endsWith(".avi") ||
                    _mediaFilePath.toLowerCase().endsWith(".mov") || _mediaFilePath.toLowerCase().endsWith(".mp4") ||
                    _mediaFilePath.toLowerCase().endsWith(".m4v") || _mediaFilePath.toLowerCase().endsWith(".mpeg") ||
                    _mediaFilePath.toLowerCase().endsWith(".mpg"))
            {
                attachmentIcon.setVisibility(View.VISIBLE);
                callIcon.setVisibility(View.GONE);

                resourceId          = R.drawable.gim_videos;
                attachmentIcon.setImageResource(resourceId);
            }
            else {
                attachmentIcon.setVisibility(View.VISIBLE);
                callIcon.setVisibility(View.GONE);
                attachmentIcon.setImageResource(resourceId);
            }
        }
        else {
            attachmentIcon.setVisibility(View.VISIBLE);
            callIcon.setVisibility(View.GONE);
            attachmentIcon.setImageResource(resourceId);
        }
    }

    /**
     * Returns the DISPLAY_NAME column of the first row the content resolver returns for the URI.
     */
    public final String getFileName(Uri uri) {
        String result 		    = null;
        ContentResolver cr	    = getApplicationContext().getContentResolver();
        Cursor metaCursor	    = cr.query(uri, null, null, null, null);
        int nameIndex   	    = metaCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        metaCursor.moveToFirst();
        result                  = metaCursor.getString(nameIndex);
        metaCursor.close();

        return result;
    }

    public  void cancelAttachment(View v) {
        resetComposer();
    }

    /**
     * Shows the unread banner only for 100 or more unread messages in this chat: 99 keeps it
     * hidden, and 150 shows "You have 150 unread messages in this conversation". Tapping the
     * banner hides it.
     */
    public  void updateUnreadAlert() {
        MessageStore2 mdb               = new MessageStore2(getApplicationContext());
        Integer msgCnt                  = mdb.countUnreadMessages(contactJid);

        findViewById(R.id.alert).setVisibility(View.GONE);

        if ( msgCnt != null && msgCnt > 0)
        {
            if ( msgCnt >= 100) {
                findViewById(R.id.alert).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.alert_message)).setText("You have "+msgCnt+" unread messages in this conversation");
            } else {
                findViewById(R.id.alert).setVisibility(View.GONE);
            }
        }
        findViewById(R.id.alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
    }

    public LinearLayout contentLayout;

    public TextView contactMobileText, contactEmailText;

    /**
     * Set by updateSelectionActions to true only when exactly one non-text message is selected.
     * onPrepareOptionsMenu shows the share item from it, and clearSelection resets it.
     */
    public Boolean isMuted2 = false;

    public boolean isMuted = false;

    public View contactInfoPanel;

    /**
     * Number of selected messages as counted by toggleSelection, kept at 0 or above and reset by
     * clearSelection.
     */
    public int selectedCount = 0;


    /**
     * Leaves selection mode: unmarks each selected row still loaded and redraws it, empties the
     * selection, hides the selection bars and the reply preview, turns the adapter's selection
     * mode off, resets the share flag and rebuilds the menu. Reply flags are left as they are;
     * callers reset them.
     */
    public final void clearSelection() {
        for (int i = 0; i < selectedMessages.size(); i++) {
            int position = messages.indexOf(selectedMessages.get(i));
            if (position >= 0) {
                messages.get(position).setSelected(false);
                chatAdapter.notifyItemChanged(position);
                selectedCount--;
                if (selectedCount <= 0) {
                    selectedCount = 0;
                }
            }

        }

        selectedCount = 0;
        selectedMessages.clear();
        avatarContainer.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        actionModeActive = false;
        chatAdapter.setSelectionMode(false);
        downloadLayout.setVisibility(View.GONE);
        isMuted2 = false;
        invalidateOptionsMenu();
        adjustMessageListMargin();

    }

    /**
     * Plays the recording at audioFilePath with a new MediaPlayer prepared synchronously. It
     * resumes from playbackPosition, sizes the seek bar to the duration, and starts the 100 ms
     * progress loop and the chronometer. Completion restores the play icon, clears isActive and
     * stops the chronometer.
     */
    public final void playAudio() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        avatarImage.setImageResource(R.drawable.ic_pause);
        audioSeekBar.setProgress(playbackPosition);
        mediaPlayer.seekTo(playbackPosition);
        audioSeekBar.setMax(mediaPlayer.getDuration());
        updatePlaybackProgress();
        recordTimer.start();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                avatarImage.setImageResource(R.drawable.ic_play);
                isActive = false;
                recordTimer.stop();
            }
        });

        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The chronometer base is moved back by the current position
                // so the chronometer shows playback time: at 12000 ms it reads 0:12.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);
                    recordTimer.setBase(SystemClock.elapsedRealtime() - mediaPlayer.getCurrentPosition());
                    playbackPosition = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Layout before a new recording: record button visible, stop hidden, playback row hidden,
     * animated by LayoutTransitions.
     */
    public final void resetRecordingView() {
        LayoutTransitions.beginDelayedTransition(callButtonContainer);
        micButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        attachmentContainer.setVisibility(View.GONE);
    }

    /**
     * Confirms clearing the conversation. The checkbox starts checked, and its state is passed to
     * clearChat as the flag that clearChatMessages receives; cancel only ends any selection.
     */
    public final void showClearChatDialog() {

        View checkboxView = View.inflate(this, R.layout.checkbox, null);
        CheckBox checkBox = (CheckBox) checkboxView.findViewById(R.id.checkbox);
        checkBox.setText("Delete media in this chat");
        checkBox.setChecked(true);
        Button deleteButton = (Button) checkboxView.findViewById(R.id.delete_for_everyone);
        deleteButton.setVisibility(View.GONE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        // set title and message for alert dialog
        alertDialogBuilder.setTitle("Clear Conversation");
        alertDialogBuilder
                .setMessage(getString(R.string.confirm_clear_chat));
        alertDialogBuilder.setView(checkboxView);

        // set positive button
        getString(android.R.string.ok);
        alertDialogBuilder.setPositiveButton("CLEAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ChatUI.clearChat(ChatUI.this, checkBox.isChecked());
                dialogInterface.dismiss();
            }
        }
        );
        // set negative button
        getString(android.R.string.cancel);
        alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ChatUI.clearSelection(ChatUI.this);
                ChatUI.getSelectedMessages(ChatUI.this).clear();
                dialogInterface.dismiss();

            }
        }
        );
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

    }


    /**
     * Starts recording into a new AAC ADTS file under the app's external GIMS/Media/GimsAudio
     * folder, named by the current time in milliseconds: ".../GimsAudio/<millis>.aac". Any staged
     * attachment is dropped first, and a failed prepare or start is only logged. Playback state is
     * reset, and the chronometer starts from zero.
     */
    public final void startRecording() {
        isMedia = false;
        attachmentPath = null;

        // Start the audio recording
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        File AUDIO = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Media/GimsAudio");
        if (!AUDIO.exists()) {
            AUDIO.mkdirs();
        }

        audioFilePath = GIMApplication.getInstance().getExternalFilesDir("GIMS") + "/Media/GimsAudio/" + System.currentTimeMillis() + ".aac";
        mediaRecorder.setOutputFile(audioFilePath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Requests 705600 bit/s at 44100 Hz. The UNPROCESSED source asks for the microphone signal
        // without the platform's voice processing.
        mediaRecorder.setAudioEncodingBitRate(705600);
        mediaRecorder.setAudioSamplingRate(44100);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }

        playbackPosition = 0;
        audioSeekBar.setProgress(0);
        releasePlayer();
        recordTimer.setBase(SystemClock.elapsedRealtime());
        recordTimer.start();

    }



    /**
     * Recalls a message for everyone. It stores and sends a RECALL_MESSAGE whose stanza id is "R_"
     * plus the original id, so "P123" gives "R_P123", and it keeps the original's insert time. The
     * recall is shown unless a private reply is pending or the chat is a broadcast. It goes
     * through sendGroupMessage for groups and lists and sendMessage otherwise, then replaces the
     * original row. Returns the new row id, or -1 on any exception.
     */
    public final long sendRecallMessage(ChatClass chatClass, String to) {
        try {
            final MessageWrapper wrapper = new MessageWrapper();
            wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
            wrapper.setContentType(MessageWrapper.ContentType.RECALL_MESSAGE);
            wrapper.setMessage(" ");
            String stanzaId = "R_" + chatClass.getStanzaId();
            final String message = wrapper.getWrappedMessageToSend();
            Message stanzaMessage = new Message(to, message);
            stanzaMessage.setStanzaId(stanzaId);

            final ChatClass chatClassToAdd = new ChatClass();

            chatClassToAdd.setBroadcastYND("N");
            chatClassToAdd.setInsert_time(chatClass.getInsert_time());
            chatClassToAdd.setMessage(message);
            chatClassToAdd.setStanzaId(stanzaId);
            chatClassToAdd.setIsGroup(isGroup);
            chatClassToAdd.setList(listMode);
            chatClassToAdd.setMeReadYN("Y");
            chatClassToAdd.setSend(true);
            chatClassToAdd.setAuthorUserName(UserSession.getUsername());
            chatClassToAdd.setSent_ackYN("E");
            chatClassToAdd.setMedia(false);
            chatClassToAdd.setMessageType("RECALL_MESSAGE");
            if (isGroup || listMode) {
                chatClassToAdd.setGroupJid(to);
            }
            chatClassToAdd.setChatWithUserName(to);
            MessageStore2 messageStore = new MessageStore2(getApplication());
            final long id = messageStore.insertMessage(chatClassToAdd);
            if (id > 0) {
                chatClassToAdd.setId(id);
                if (!hasPendingMedia) {
                    if (chatType != ChatType.BROADCAST) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ChatUI.upsertMessage(ChatUI.this, chatClassToAdd, true, true);
                            }
                        }, 200);
                    }
                }
                if (isGroup || listMode) {
                    GIMXMPPConnection.getInstance(getApplicationContext()).sendGroupMessage(to, stanzaMessage);
                } else {
                    GIMXMPPConnection.getInstance(getApplicationContext()).sendMessage(stanzaMessage);
                }

            }
            // replaceRecalledMessage looks the recall up in the store by its stanza id and puts it
            // in place of the loaded original.
            replaceRecalledMessage(stanzaId);
            return id;
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * The shared-contact card starts hidden; showContactInfo reveals it.
     */
    public final void initContactViews() {
        contactInfoPanel.setVisibility(View.GONE);
    }

    /**
     * Shows the contact picked for sharing (request 6600). The photo loads with the session's
     * bearer token, cropped with 80 px rounded corners, and missing name, mobile or email fields
     * are hidden. Closing the card only hides it; the encoded vCard stays staged in
     * attachmentPath.
     */
    public final void showContactInfo() {
        contactInfoPanel.setVisibility(View.VISIBLE);

        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Bearer " + UserSession.getAccessToken());

        if (contact.getPhoto() != null && !contact.getPhoto().trim().isEmpty()) {
            GlideUrl glideUrl = new GlideUrl(contact.getPhoto(),
                    builder.build());


            Glide.with(getApplicationContext())
                    .load(glideUrl)
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(80)))
                    .into(contactPhoto);
        }
        if (contact.getName() != null) {
            contactNameText.setText(contact.getName());
        } else {
            contactNameText.setVisibility(View.GONE);
        }
        if (contact.getMobileNo() != null) {
            contactMobileText.setText(contact.getMobileNo());
        } else {
            contactMobileText.setVisibility(View.GONE);
        }
        if (contact.getEmail() != null) {
            contactEmailText.setText(contact.getEmail());
        } else {
            contactEmailText.setVisibility(View.GONE);
        }
        closeShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactInfoPanel.setVisibility(View.GONE);
                ChatUI.adjustMessageListMargin(ChatUI.this);
            }
        });

    }

    /**
     * Releases the player if one exists; without one the call throws and is logged. The icon and
     * chronometer are reset either way.
     */
    public final void releasePlayer() {
        try {
            mediaPlayer.release();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        mediaPlayer = null;
        avatarImage.setImageResource(R.drawable.ic_play);
        recordTimer.stop();

    }

    /**
     * Deletes the selected rows from the store and removes each from the loaded list with a
     * redraw. With deleteMedia set, it also deletes each media file unless isAttachmentShared
     * reports that another message still uses that path.
     */
    public void deleteSelectedMessages(boolean deleteMedia) {
        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
        try {
            messageStore.open();
            messageStore.deleteMessages(selectedMessages);
            File mediaFile;
            for (ChatClass chatClass : selectedMessages) {
                if (chatClass.isMedia() && deleteMedia) {
                    try {
                        mediaFile = new File(chatClass.getAttachmentPath());
                        if (mediaFile.exists()) {
                            if (!messageStore.isAttachmentShared(chatClass.getStanzaId(), chatClass.getAttachmentPath())) {
                                mediaFile.delete();
                                AppLogger.log("DELETED FILE " + mediaFile.getName(), null);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.log(e.getMessage(), e);
                    }
                }
                int clearPos = messages.indexOf(chatClass);
                messages.remove(clearPos);
                chatAdapter.notifyItemRemoved(clearPos);


            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            messageStore.close();
        }


    }

    /**
     * Stops and releases the recorder and stages the file as the attachment, so the next Send
     * uploads it as media. Errors from stop or release are logged, and the file is staged anyway.
     */
    public final void stopRecording() {
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        mediaRecorder = null;
        recordTimer.stop();
        recordTimer.setBase(SystemClock.elapsedRealtime());
        Toast.makeText(this, "Recording saved successfully.", Toast.LENGTH_SHORT).show();
        isMedia = true;
        attachmentPath = audioFilePath;
    }

    /**
     * Opens the picker for the chosen share type after ending any selection and dropping a staged
     * attachment. The camera needs camera permission, and every type needs storage permission.
     * Results come back to onActivityResult with code 0 for the camera, 123 for documents and
     * gallery, and 6600 for contacts.
     */
    public final void launchShare(Define.SHARETYPE shareType) {

        clearSelection();
        attachmentPath = null;
        if (shareType.equals(Define.SHARETYPE.CAM)) {

            if (!super.hasCameraPermission()) {

                super.showCameraPermissionDenied();
                return;
            }

        }

        if (!super.hasStoragePermission()) {
            super.showStoragePermissionDenied();
            return;
        }

        try {
            if (bottomSheet != null) {
                bottomSheet.hide();
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        if (shareType == Define.SHARETYPE.CAM) {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "Files");
            file.mkdirs();
            file = new File(file, "temp.jpg");
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            allowFileUriExposure();
            startActivityForResult(intent, 0);
        } else if (shareType == Define.SHARETYPE.DOC) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String[] mimeTypes = Define.SUPPORTED_MIME_TYPES;
                intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
                if (mimeTypes.length <= 0) {
                    return;
                }
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            } else {
                // Before API 19 the types are joined with '|', as in "application/pdf|image/png".
                String[] mimeTypes = Define.SUPPORTED_MIME_TYPES;
                StringBuilder mimeTypesStr = new StringBuilder();
                for (String mimeType : mimeTypes) {
                    mimeTypesStr.append(mimeType).append("|");
                }
                intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
            }
            startActivityForResult(intent, 123);

        } else if (shareType == Define.SHARETYPE.IMAGE) {

            // The gallery allows several picks of images, videos and audio in one request.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/* video/* audio/*").addCategory(Intent.CATEGORY_OPENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 123);
        } else if (shareType == Define.SHARETYPE.CONTACT) {
            Intent shareIntent = new Intent(getApplicationContext(), SelectContactShare.class);
            shareIntent.putExtra("EXTRA_CONTACT_JID", contactJid);
            startActivityForResult(shareIntent, 6600);

        }

    }

    /**
     * Sends the new mute state (the opposite of isMuted) and the history flag through
     * ContactLoader, then flips the local flag, which the menu reads for its title.
     */
    public final void toggleMute(boolean hasHistoryToDelete) {
        ContactLoader.sendChatMessage(getApplicationContext(), contactJid, !isMuted, hasHistoryToDelete);
        isMuted = !isMuted;
    }

    public final boolean hasMediaSelected() {
        for (ChatClass chatClass : selectedMessages) {
            if (chatClass.isMedia()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Updates the share flag for the menu and the pin label. The label reads "Unpin" when a
     * selected message is starred and "Pin" otherwise; with several selected, the last loaded one
     * decides.
     */
    public final void updateSelectionActions() {
        // the flag is set only when exactly one non-text message is selected
        if (selectedMessages.size() == 1) {
            for (ChatClass selectedChat : selectedMessages) {
                String messageType = selectedChat.getMessageType();
                if (messageType.equalsIgnoreCase("TEXT_RECEIVED")
                        || messageType.equalsIgnoreCase("TEXT_SENT")) {
                    isMuted2 = false;
                    break;
                }
                isMuted2 = true;
            }
        } else {
            isMuted2 = false;
        }

        invalidateOptionsMenu();
        for (ChatClass chatClass1 : selectedMessages) {
            int postion = messages.indexOf(chatClass1);
            if (postion > -1) {
                ChatClass chatClass2 = messages.get(postion);
                if (chatClass2.getStarYN() != null && !chatClass2.getStarYN().equals("N")) {
                    pinText.setText("Unpin");
                } else {
                    pinText.setText("Pin");
                }
            }
        }

    }
    /**
     * Launching intent, kept so updateChatHeader can read the name, designation and photo extras
     * for unknown contacts.
     */
    public Intent intent;
    public BiometricPrompt.PromptInfo promptInfo;
    public boolean contactLoaded = false;

    /**
     * Refreshes the toolbar and composer for the current chat, from onCreate and onResume. It
     * loads contact2 by chat type, sets the title, subtitle and avatar from it or from intent
     * extras, then runs the send-permission checks. Each check can only disable input, except the
     * allowed API-gateway branch, which re-enables send and typing.
     */
    public final void updateChatHeader() {
        // Broadcast chats show the broadcast icon, hide the attachment button, and build
        // broadcastJids as the members' JIDs joined by commas, as in "a@x,b@x", which the send
        // paths split. The members are then synced.
        if (chatType == ChatType.BROADCAST) {
            ((ImageView) toolbar.findViewById(R.id.imLogoTop)).setImageResource(R.drawable.ic_broadcast_message_small);
            attachmentButton.setVisibility(View.GONE);
            ContactManager db = new ContactManager(getApplication());
            GimContact gimContact = db.getGroupContact(contactJid);
            String groupName = gimContact != null ? gimContact.getName() : "";
            String description = gimContact != null ? gimContact.getDescription() : "";
            actionText.setText(groupName);
            descriptionView.setText(description);

            List<GimContact> members = db.getGroupMembers(contactJid);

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
        // In a one-to-one chat the cbot JID gets a built-in contact. Other JIDs load the stored
        // contact, delete the stored 'S' E2EE session for the peer's local part, and sync the
        // contact on a background thread.
        if (chatType.equals(ChatType.ONE_TO_ONE)) {
            ContactManager contactDatabase = new ContactManager(getApplicationContext());

            if (contactJid.startsWith("cbot-nic.in@")) {
                contact2 = contactDatabase.createBotContact(contactJid);
            } else {
                contact2 = contactDatabase.getGroupMemberContact(contactJid);
                new E2eeStore(GIMApplication.getAppContext())
                        .deleteSession(contactJid.split("@")[0], 'S');
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ContactSync contactSync = new ContactSync(GIMApplication.getAppContext());
                            contactSync.syncContact(getContactJid(ChatUI.this), false);
                        } catch (Exception e) {
                            AppLogger.logError(e.getMessage(), e);
                        }
                    }
                });
                thread.start();
            }
        } else if (chatType.equals(ChatType.GROUP)) {
            // Group chats load the group with its members: result[0] is the group contact and
            // result[1] the member map the adapter uses.
            ContactManager contactDatabase = new ContactManager(getApplicationContext());
            Object[] result = contactDatabase.getGroupWithMembers(contactJid);
            contact2 = (GimContact) result[0];
            contactsByJid = (Map<String, GimContact>) result[1];
            Hashtable<String, String[]> msgIds = new Hashtable<String, String[]>();
            msgIds.put("temp", new String[]{});

            // Check if group is active
            ContactManager gimContactDatabase = new ContactManager(GIMApplication.getAppContext());
            gimContactDatabase.openDatabase();
            boolean groupActive = gimContactDatabase.isGroupActive(contactJid);
            gimContactDatabase.releaseResources();
            ContactManager dbHelper = new ContactManager(GIMApplication.getAppContext());
            ChatGroup groupInfo = dbHelper.getGroup(contactJid);

            actionText.setTextColor(getResources().getColor(android.R.color.white));
            // In groups of type "2", a member whose account status is "U" turns the title red
            // (#D81D5B) instead of white.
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

            // For an active v2 group, messages still waiting for decryption are fetched on a
            // background thread and their group sessions reset through GroupKeyExchange.
            if (groupActive && groupInfo != null) {
                if (groupInfo.getVersion().equals("v2")) {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            E2eeStore e2eeStore = new E2eeStore(GIMApplication.getAppContext());
                            List<E2eeMessageRecord> metadataList = e2eeStore.
                                    fetchPendingDecryptionMessages(getContactJid(ChatUI.this));
                            if (metadataList != null) {
                                GroupKeyExchange groupKeyExchange = new GroupKeyExchange();
                                groupKeyExchange.resetGroupSessions(metadataList, getContactJid(ChatUI.this));
                            }
                        }
                    });
                    thread.start();
                }
            }
        } else if (chatType.equals(ChatType.LIST)) {
            ContactManager contactDatabase = new ContactManager(getApplicationContext());
            contact2 = contactDatabase.getList(contactJid);
        }


        if (this.contact2 != null) {
            this.contactLoaded = true;
            this.chatName = this.contact2.getName();

            this.isFavorite = this.contact2.isFavourite();
            this.isMuted = this.contact2.isMuted();
            if (contact2 != null && contact2.getPhoto() != null && !contact2.getPhoto().trim().isEmpty()) {
                String profileImageUrl;
                if (contactJid.startsWith("cbot-nic.in")) {
                    ((ImageView) toolbar.findViewById(R.id.imLogoTop)).setImageResource(R.drawable.ic_robot);
                } else {
                    // The avatar URL is the stored photo URL plus FileInfoBuilder.buildPath(),
                    // fetched with a bearer token. The Glide signature is the contact's JID, so
                    // cached images are keyed per contact.
                    profileImageUrl = contact2.getPhoto() + "/" + FileInfoBuilder.buildPath();
                    final String token = UserSession.getAccessToken();
                    LazyHeaders headers = new LazyHeaders.Builder()
                            .addHeader("Authorization", "Bearer " + token)
                            .build();
                    GlideUrl authUrl = new GlideUrl(profileImageUrl, headers);
                    RequestBuilder<Drawable> builder = Glide.
                            with(getApplicationContext())
                            .load(authUrl)
                            .signature(new ObjectKey(contact2.getJid()));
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
                if (!contact2.getDesignation().trim().isEmpty()) {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(contact2.getDesignation());
                } else {
                    descriptionView.setVisibility(View.GONE);
                }
                if (contact2.getStatusMessage() == null) {
                    showPresenceStatus(contact2.getStatusMessage());
                }
            }
        } else {
            // Without a stored contact the chat name falls back to the JID's local part, so
            // "a.b@host" gives "a.b".
            this.contactLoaded = false;
            this.chatName = this.contactJid.contains("@") ? this.contactJid.split("@")[0] : this.contactJid;
            if (!this.chatType.equals(ChatUI.ChatType.GROUP) && !this.chatType.equals(ChatUI.ChatType.LIST)) {
                if (this.chatType != ChatUI.ChatType.BROADCAST) {
                    findViewById(R.id.addmember).setVisibility(View.VISIBLE);
                    boolean consultantExists = false;
                    // A one-to-one chat with an unknown contact can take name, designation and
                    // photo from the launching intent; any of them being present counts as details
                    // to show.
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
                        // An http(s) photo value is loaded as a URL with a bearer token; any other
                        // value is decoded as a Base64 image.
                        if (consultantImagePath.toLowerCase().startsWith("https://") ||
                                consultantImagePath.toLowerCase().startsWith("http://")) {
                            String profileImageUrl = consultantImagePath + "/" + FileInfoBuilder.buildPath();
                            final String token = UserSession.getAccessToken();
                            LazyHeaders headers = new LazyHeaders.Builder()
                                    .addHeader("Authorization", "Bearer " + token)
                                    .build();
                            GlideUrl authUrl = new GlideUrl(profileImageUrl, headers);
                            builder = Glide.with(getApplicationContext()).load(authUrl).signature(new ObjectKey(this.contactJid));
                            requestOptions = (new RequestOptions()).transform(new CenterCrop(), new RoundedCorners(80));
                        } else {
                            byte[] decodedString = Base64.decode(consultantImagePath, 0);
                            builder = Glide.with(this.getApplicationContext()).load(decodedString);
                            requestOptions = (new RequestOptions()).transform(new CenterCrop(), new RoundedCorners(80));
                        }
                        builder.apply(requestOptions).into((ImageView) this.toolbar.findViewById(R.id.imLogoTop));
                    } else {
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

        // Composer gating from here on. Each of these disables sending and sets a hint: not an
        // active group member, a one-to-one account marked "N", the Visitor role, an unauthorised
        // API gateway user, broadcasting off (flag 7), profile state "D", and flags 1, 4 or 3.
        // Flag 31 only disables attachments.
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

        if (isGroup && !listMode) {
            ContactManager userDb = new ContactManager(getApplicationContext());
            GimContact currentMember = userDb.getGroupMember(contactJid, UserSession.getUserJid());

            if (currentMember != null && "Visitor".equalsIgnoreCase(currentMember.getGroupRole())) {
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                attachmentButton.setEnabled(false);
                messageInput.setHint("You cannot send messages to this group");
                findViewById(R.id.controls_open).setEnabled(false);
            }
        }

        // An API gateway contact may receive messages only when its permissions string is all
        // digits and FeatureFlags reports bit 2 set in it; otherwise the composer is disabled with
        // a broadcast-user hint.
        if (contactJid.contains("@apigateway")) {
            boolean allowedForBroadcast = contact2 != null
                    && contact2.getPermissions() != null
                    && !contact2.getPermissions().isEmpty()
                    && TextUtils.isDigitsOnly(contact2.getPermissions()) // is numeric
                    && new FeatureFlags(Long.valueOf(contact2.getPermissions()).longValue()).bitAt(2);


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

        if (!FeatureFlags.isEnabled(7) && chatType == ChatType.BROADCAST) {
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


        if (!FeatureFlags.isEnabled(1)) {
            sendButton.setEnabled(false);
            messageInput.setEnabled(false);
            attachmentButton.setEnabled(false);

            messageInput.setHint("You  do not have permission to send message in this chat");
        }

        if (!FeatureFlags.isEnabled(31)) {
            attachmentButton.setEnabled(false);
        }
        if (isGroup) {

            if (!FeatureFlags.isEnabled(4)) {
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                attachmentButton.setEnabled(false);

                messageInput.setHint("You  do not have permission to send message in this chat");
            }
        } else {

            if (!FeatureFlags.isEnabled(3)) {
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                attachmentButton.setEnabled(false);
                messageInput.setHint("You  do not have permission to send message in this chat");
            }
        }
    }

    /**
     * Resets the input to the normal typeface first, so switching bold or italic off takes effect,
     * then applies the combined style and either the chosen colour or black.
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
            messageInput.setTextColor(Color.parseColor(fontColor));
        } else {
            messageInput.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Locks the chat behind the system prompt only when it was opened with INVOKER 2 and the
     * screen-lock preference is 1; the callbacks run on the main executor.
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
                    // A missing device credential, no enrolled biometrics or no hardware only
                    // shows a toast and leaves the chat open. A user cancel closes the screen
                    // silently, and any other error shows a toast and closes it.
                    if (errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL || errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS
                            || errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT) {
                        Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                        Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    SandesHomeActivity.activeFlag = Boolean.TRUE;

                }

                // A failed attempt only shows a toast; the prompt stays up for another try.
                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
                }
            });

            // A device credential is accepted, as are weak or strong biometrics.
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getResources().getString(R.string.biometric_txt))
                    .setSubtitle(getResources().getString(R.string.biometric_unlock_sandes))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL |
                            BiometricManager.Authenticators.BIOMETRIC_WEAK |
                            BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();

            biometricPrompt.authenticate(promptInfo);
        }
    }

    /**
     * Marks incoming unread messages in the visible rows as read, in the store and in memory, and
     * sends a read receipt for each. List chats are skipped. Authors are compared with the session
     * user name in lower case, so the user's own messages are left alone.
     */
    public final void markMessagesRead() {
        if (listMode) {
            return;
        }
        try {
            int lastVisible = chatLayoutManager.findLastVisibleItemPosition();
            int firstVisible = chatLayoutManager.findFirstVisibleItemPosition();

            if (firstVisible >= 0) {
                MessageStore2 messageStore = new MessageStore2(getApplicationContext());

                for (int position = firstVisible; position <= lastVisible; position++) {
                    ChatClass message = chatAdapter.getMessage(position);
                    if (!message.getAuthorUserName().toLowerCase().equals(UserSession.getUserName().toLowerCase())) {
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
    public TextView mentionText = null;
    public long elapsedMillis = 0L;

    /**
     * The status is parsed as PresenceStatus JSON unless it is null or "Available"; those, and
     * parse failures, keep a default PresenceStatus. A show value of "N" hides the line. Otherwise
     * status code "1" hides it, and any other code shows the status text.
     */
    public final void showPresenceStatus(String status){
        PresenceStatus presenceStatus = new PresenceStatus();
        Gson fileTransferSerializer = new Gson();
        if (status!=null && !status.equalsIgnoreCase("Available")){
            try{
                presenceStatus = fileTransferSerializer.fromJson(status,PresenceStatus.class);
                if (presenceStatus.getShow().equalsIgnoreCase("N")){
                    mentionText.setVisibility(View.GONE);
                    return;
                }
            } catch (Exception e){
                AppLogger.logError(e.getMessage(),e);
            }
        }
        if (!presenceStatus.getStatusCode().equals("1")){
            mentionText.setText(presenceStatus.getStatusText());
            mentionText.setVisibility(View.VISIBLE);
        } else {
            mentionText.setText(presenceStatus.getStatusText());
            mentionText.setVisibility(View.GONE);
        }
    }

    /**
     * One-to-one chats open the user profile, except the cbot chat, which opens nothing. Other
     * chats open group details only while the message input is enabled.
     */
    public final void openContactDetail() {
        if (ChatType.ONE_TO_ONE.equals(this.chatType)) {
            if (this.contactJid.startsWith("cbot-nic.in")) {
                return;
            }
            Intent intent = new Intent(this, UserProfile.class);
            intent.putExtra("DATA", this.contactJid);
            startActivity(intent);
            return;
        } else if (messageInput.isEnabled()) {
            Intent intent2 = new Intent(this, GroupDetail.class);
            // Reuses GroupDetail if it is already on top of the stack.
            intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent2.putExtra("CHAT_TYPE", this.chatType.toString());
            intent2.putExtra("EXTRA_CONTACT_JID", this.contactJid);
            startActivity(intent2);
        }
    }

    /**
     * Method to replace if recalled message is received
     *
     * @param stanzaId stanza id of the recall message, starting with "R_"
     * @return true if the original message was found and replaced
     */
    public final boolean replaceRecalledMessage(String stanzaId) {
        // Check if the stanzaId starts with "R_" directly
        if (stanzaId != null && stanzaId.startsWith("R_")) {
            // replace removes every "R_" occurrence, so "R_P123" looks for the original "P123".
            String originalMessageId = stanzaId.replace("R_", "");

            // Find the recalled message using the stanza ID
            ChatClass recallMessage = new MessageStore2(getApplicationContext()).findMessageByStanzaId(stanzaId);

            // Check if the recalled message exists and its type is RECALL_MESSAGE
            if (recallMessage != null && recallMessage.getMessageType().equals(ChatClass.Type.RECALL_MESSAGE.name())) {
                // Iterate from the end of the messages list, checking at most the last 50 messages
                int count = 0;
                for (int i = messages.size() - 1; i >= 0; i--) {
                    count++;
                    if (count > 50) break;
                    // Check if the stanzaId matches the original message ID
                    if (messages.get(i).getStanzaId().equals(originalMessageId)) {
                        // Replace the message at index i with the recalled message
                        messages.set(i, recallMessage);
                        // Notify the adapter that the item at index i has changed
                        chatAdapter.notifyItemChanged(i);
                        // Return true to indicate that the message was found and replaced
                        return true;
                    }
                }
            }
        }
        // Return false if the message was not found or replaced
        return false;
    }

    /**
     * Method to save the typed message
     */
    public void saveDraftMessage() {
        // An empty input saves "", which clears any earlier draft. Otherwise the JID and the text
        // are saved, so restoreTypedMessage refills only this chat.
        try {
            String data = "";
            if (messageInput.getText() != null && !messageInput.getText().toString().isEmpty()) {
                Map<String, Object> map = new HashMap<>();
                map.put("JID", this.contactJid);
                map.put("MSG", messageInput.getText().toString());
                data = new Gson().toJson(map);
            }
            PreferenceStore2.saveString("LAST_TYPED_MESSAGE", data, GIMApplication.getAppContext());
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

    /**
     * Applies a read receipt. It finds the row with stanzaId by scanning down from the newest,
     * stopping at index 0 if no row matches. From there it marks the user's own messages, going
     * backwards, as read by the receiver until unreadcount of them are marked or the list ends.
     * With [mine A, theirs B, mine C], C's id and a count of 2, C and A are marked.
     */
    public final synchronized void markMessagesRead(String stanzaId, int unreadcount) {
        int j = messages.size() - 1;
        while (j > 0 && !messages.get(j).getStanzaId().equalsIgnoreCase(stanzaId)) {
            j--;
        }
        while (unreadcount > 0) {
            if (j < 0 || j >= messages.size()) {
                break;
            }
            ChatClass chatClass = this.messages.get(j);
            j--;
            if (chatClass.getAuthorUserName().equalsIgnoreCase(UserSession.getCurrentUserName())) {
                chatClass.setReceiver_readYN("Y");
                // j has already been decremented, so j + 1 is the row just marked.
                chatAdapter.notifyItemChanged(j + 1);
                unreadcount--;
            }
        }
    }

    /**
     * Deletes every stored message of this chat JID; errors are logged.
     */
    public final void deleteChat() {
        try {
            new MessageStore2(getApplicationContext()).deleteChatMessages(contactJid);
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

    /**
     * Clears the stored chat with the given flag, then drops from memory every null row and every
     * row not starred "Y". The scan runs backwards so removals do not shift indexes still to be
     * visited.
     */
    public final void clearChat(boolean isStarredYN) {
        try {
            new MessageStore2(getApplicationContext()).clearChatMessages(contactJid, isStarredYN);

            for (int i = messages.size() - 1; i >= 0; i--) {
                ChatClass chatClass = messages.get(i);
                if (chatClass==null) {
                    messages.remove(i);
                } else if (!"Y".equals(chatClass.getStarYN())) {
                    messages.remove(i);
                }
            }

            chatAdapter.refreshItems();
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

    /**
     * Shows the quoted original of a reply or forward in a bottom sheet. Forwards get a blue
     * background and a 50 px tall header; image originals show the Base64 thumbnail metadata;
     * gimoji originals load their URL; the author is the resolved name without any domain part;
     * the text renders as HTML. "Navigate" scrolls to the original and closes the sheet.
     */
    public void showOriginalMessagePopup(final MessageWrapper messageWrapper) {

        getLayoutInflater().inflate(R.layout.custompopup, null);

        popupDialog = new BottomSheetDialog(this);
        popupDialog.setCanceledOnTouchOutside(true);
        popupDialog.setCancelable(true);
        popupDialog.setContentView(R.layout.custompopup);
        TextView txtclose = (TextView) popupDialog.findViewById(R.id.txtclose);
        final LinearLayout from = (LinearLayout) popupDialog.findViewById(R.id.layout);
        LinearLayout to = (LinearLayout) popupDialog.findViewById(R.id.popup);
        final TextView authorView = (TextView) popupDialog.findViewById(R.id.author);
        final TextView timeView = (TextView) popupDialog.findViewById(R.id.time);
        final TextView messageView = (TextView) popupDialog.findViewById(R.id.message);
        ImageView imageView = (ImageView) popupDialog.findViewById(R.id.image);
        LinearLayout navigateToOriginal = (LinearLayout) popupDialog.findViewById(R.id.navigate_to_original);

        authorView.setText("");
        messageView.setText("");
        timeView.setText("");

        if (messageWrapper.getResponseType() == MessageWrapper.WrapperType.FORWARD) {
            ViewGroup.LayoutParams layoutParams = from.getLayoutParams();
            layoutParams.height = 50;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            from.setLayoutParams(layoutParams);
            from.setBackgroundResource(R.color.blue);
            to.setBackgroundResource(R.color.blue);
        }

        if (messageWrapper.isHasOriginalMessageContentType()) {
            if (messageWrapper.getOriginalMessageContentType() == MessageWrapper.ContentType.MEDIA) {
                if (MessageTypeHelper.detectContentType(messageWrapper.getOriginalMessage(), true)
                        .toString().startsWith("IMAGE")) {
                    if (messageWrapper.isHasOriginalMessageMetaData()) {
                        messageView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        Glide.with(getApplicationContext()).load(
                                Base64.decode(messageWrapper.getOriginalMessageMetaData(),
                                        Base64.DEFAULT)).into(imageView);
                    }
                } else if (MessageTypeHelper.detectContentType(messageWrapper.getOriginalMessage(), true)
                        .toString().startsWith("GIMOJI")) {
                    if (messageWrapper.isHasOriginalMessageMetaData()) {
                        messageView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        Glide.with(getApplicationContext()).load(Uri.parse(
                                messageWrapper.getOriginalMessage())).into(imageView);
                    }
                }
            }
        }

        String authorMessage = messageWrapper.getOriginalMessageAuthor();
        String userName = chatAdapter.resolveName(authorMessage);
        if (userName.contains("@")) {
            String[] str = userName.split("@");
            authorView.setText(str[0]);
        } else {
            authorView.setText(userName);
        }

        String originalMessage = messageWrapper.getOriginalMessage();
        if (originalMessage == null) {
            originalMessage = "";
        }
        // Download links show only their last path segment, so ".../download/9/a.pdf" becomes
        // "a.pdf".
        if (originalMessage.contains("/v1/api/download/")) {
            String[] str = originalMessage.split("/");
            originalMessage = str[str.length - 1];
        }

        navigateToOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToMessage(ChatUI.this, messageWrapper.getOriginalMessageId());
                popupDialog.dismiss();
            }
        });

        messageView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml("" + originalMessage, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml("" + originalMessage));
        timeView.setText(messageWrapper.getOriginalMessageTimeAsString());
        txtclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupDialog.show();
    }

    /**
     * Returns the first run of i consecutive digits in a text that contains "OTP"
     * (case-sensitive), or null. "Your OTP is 1234567" with i = 6 gives "123456", because \d{6}
     * matches the first six of the seven digits.
     */
    public String extractOtp(String str, int i) {
        if (!str.contains("OTP")) {
            return null;
        }
        Matcher matcher = Pattern.compile("\\d{" + i + "}").matcher(str);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Handles picker and preview results. Exceptions inside are logged, shown as "Something went
     * wrong", and reset the composer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancel, only resets the composer.
        if (resultCode == RESULT_OK) {
            try {
                try {
                    if (bottomSheet != null) {
                        bottomSheet.hide();
                    }
                } catch (Exception e) {
                    AppLogger.logError(e.getMessage(), e);
                }
                Uri selectedImage;
                File camera;
                switch (requestCode) {
                    // 5000 is the single-image preview: its caption replaces the input text for
                    // sendMessage.
                    case 5000:
                        hasDescription = true;
                        fileDescription = data.getStringExtra("desc");
                        sendMessage();
                        break;
                    // 123 is the document or gallery picker. Several picks arrive as ClipData. Up
                    // to 10 are taken, and more show a warning. Each must be above 0 and at most
                    // userUploadLimit bytes or it is skipped with a toast. The rest are copied to
                    // files by MediaFileUtils and passed to the preview as a list.
                    case 123:
                        selectedImage = data.getData();
                        if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                            int tmpLength = 0;
                            ArrayList<String> strings = new ArrayList<>();
                            if (data.getClipData().getItemCount() > 10) {
                                SKToast.showToast(this, "Maximum " + 10 + " files can send at a time", SKToast.POSITION.TOP);
                                tmpLength = 10;
                            } else {
                                tmpLength = data.getClipData().getItemCount();
                            }
                            for (int i = 0; i < tmpLength; i++) {

                                selectedImage = data.getClipData().getItemAt(i).getUri();
                                try {
                                    elapsedMillis = FileInfoBuilder.getFileSize(selectedImage, getApplicationContext());
                                    if (elapsedMillis == 0 || elapsedMillis > SandesHomeActivity.userUploadLimit) {
                                        // The limit is shown in whole megabytes by integer
                                        // division: 26214400 bytes gives 26214400 / 1024 / 1024 =
                                        // 25 MB.
                                        SKToast.showToast(getApplicationContext(), getFileName(selectedImage) + " - " + getString(R.string.file_size_limit_one) + "1 KB" + " - " + SandesHomeActivity.userUploadLimit / 1024 / 1024 + " MB.", SKToast.POSITION.BOTTOM);
                                        continue;
                                    }
                                    attachmentPath = MediaFileUtils.copyUriToFile(this, selectedImage);
                                    if (attachmentPath != null) {
                                        strings.add(attachmentPath);
                                    }
                                } catch (Exception e) {
                                    AppLogger.logError(e.getMessage(), e);
                                }
                            }
                            // The preview receives the last copied path together with the full
                            // list.
                            showAttachmentPreview(attachmentPath, requestCode, strings);
                        } else {
                            // A single pick passes the same size test, is copied to a file and
                            // staged; a failed copy stops with "Unable to send selected file".
                            try {
                                elapsedMillis = FileInfoBuilder.getFileSize(selectedImage, getApplicationContext());
                                if (elapsedMillis == 0 || elapsedMillis > SandesHomeActivity.userUploadLimit) {
                                    SKToast.showToast(getApplicationContext(), getString(R.string.file_size_limit) + "1 KB" + " - " + SandesHomeActivity.userUploadLimit / 1024 / 1024 + " MB.", SKToast.POSITION.BOTTOM);
                                    return;
                                }
                            } catch (Exception e) {
                                AppLogger.logError(e.getMessage(), e);
                            }
                            attachmentPath = MediaFileUtils.copyUriToFile(this, selectedImage);
                            if (attachmentPath == null) {
                                SKToast.showToast(getApplicationContext(), "Unable to send selected file", SKToast.POSITION.BOTTOM);
                                return;
                            }
                            showAttachmentPreview(attachmentPath, requestCode, null);
                        }
                        break;

                    // 0 is the camera: the photo is found as temp.jpg in GIMS/Files, checked
                    // against the upper limit only (the message states it in bytes), resolved to a
                    // path, and staged. If resolving fails, the file's own absolute path is used.
                    case 0:
                        String filename1 = "temp.jpg";
                        File storageDir1 = GIMApplication.getAppContext().getExternalFilesDir("GIMS");
                        File fileloc = new File(storageDir1, "/Files");
                        fileloc.mkdirs();
                        camera = null;
                        File[] arrayOfFiles = fileloc.listFiles();
                        for (File file : arrayOfFiles) {
                            if (file.getName().equals(filename1)) {
                                camera = file;
                                break;
                            }
                        }

                        if (camera != null && camera.exists()) {
                            try {
                                elapsedMillis = FileInfoBuilder.getFileSize(Uri.fromFile(camera), getApplicationContext());
                                if (elapsedMillis > SandesHomeActivity.userUploadLimit) {
                                    SKToast.showToast(getApplicationContext(), getString(R.string.file_size_limit) + " " + SandesHomeActivity.userUploadLimit + " Bytes", SKToast.POSITION.BOTTOM);
                                    return;
                                }
                            } catch (Exception e) {
                                AppLogger.logError(e.getMessage(), e);
                            }
                            try {
                                attachmentPath = FileOpener.resolvePath(UriReader.readUri(getApplicationContext(), Uri.fromFile(camera)));
                            } catch (Exception e) {
                                AppLogger.logError(e.getMessage(), e);
                                attachmentPath = camera.getAbsolutePath();
                            }
                            showAttachmentPreview(attachmentPath, requestCode, null);
                        } else {
                            Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;

                    // 6000 is the multi-file preview; its returned list is read and nothing else
                    // is done here.
                    case 6000:
                        data.getStringArrayListExtra("uriList");
                        break;

                    // 6600 is the contact picker: the chosen contact arrives as JSON, becomes an
                    // inline vCard attachment, and its card is shown.
                    case 6600:
                        String contactVCard = data.getStringExtra("CONTACT_FOR_SHARE");
                        contact = new Gson().fromJson(contactVCard, GimContact.class);
                        buildContactVCard(contact);
                        showContactInfo();
                        break;
                }
            } catch (Exception e) {
                AppLogger.logError(e.getMessage(), e);
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                resetComposer();
            }
        } else {
            try {
                resetComposer();
            } catch (Exception e) {
                AppLogger.logError(e.getMessage(), e);
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                resetComposer();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // authType is read before super.onBackPressed(), which may finish the activity. For
        // launches other than 1, the group read state is saved and MainActivity is brought forward
        // with CLEAR_TOP.
        int currentAuthType = authType;
        super.onBackPressed();
        if (currentAuthType != 1) {
            saveChatSession();
            Intent mainActivity = new Intent(this, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivity);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
    public LinearLayout emailContainer;
    public Button addContactButton;
    public View attachPanel;

    /**
     * Sets up the screen in this order: login check, gimoji data, views and panels, feature-flag
     * visibility, input listeners, chat type from the extras, header, first message page and
     * scroll position, list listeners, composer buttons, toolbar clicks, background draft restore
     * and read marking, tags, and the unread alert.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_ui);
        // Without a saved login the welcome screen opens and finishAffinity closes this activity
        // and those beneath it in the task.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }
        try {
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
        // Feature flags 36, 37 and 38 hide the gimoji, tag and format buttons, and flag 17 hides
        // email.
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

        // Asks for the unknown contact to be added by syncing it, hides the add banner, and
        // confirms with a snackbar.
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactSync contactSync = new ContactSync(getApplicationContext());
                contactSync.syncContact(ChatUI.getContactJid(ChatUI.this), false);
                findViewById(R.id.addmember).setVisibility(View.GONE);
                Snackbar.make(ChatUI.getSendButton(ChatUI.this), "Your request to add this contact is registered", Snackbar.LENGTH_LONG)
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
                                            runOnUiThread(new Runnable() {
                                                public void run() {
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
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.logError(ex.getMessage(), ex);
                }
                ChatUI.adjustMessageListMargin(ChatUI.this);
            }
        });
        // Focus shows the extra controls row; losing focus hides it only when the input is empty.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    findViewById(R.id.input_extra_container).setVisibility(View.VISIBLE);
                } else {
                    if (ChatUI.getMessageInput(ChatUI.this).getText().length() == 0) {
                        findViewById(R.id.input_extra_container).setVisibility(View.GONE);
                    }
                }
                ChatUI.adjustMessageListMargin(ChatUI.this);
            }
        });
        ClearChatHelper.clearUnreadNotifications(getApplicationContext());
        listMode = false;
        isGroup = false;
        // Intent extras decide the chat: the JID, an optional search target time, the list, group
        // and broadcast markers, and INVOKER. The JID is also stored in UserSession as the current
        // chat.
        intent = getIntent();
        contactJid = intent.getStringExtra("EXTRA_CONTACT_JID");
        if (intent.hasExtra("EXTRA_CONTACT_SEARCH_ID")) {
            lastMessageTime = intent.getLongExtra("EXTRA_CONTACT_SEARCH_ID", -1);
        }
        UserSession.setCurrentJid(contactJid);
        chatType = ChatType.ONE_TO_ONE;
        if (intent.hasExtra("IS_LIST_MESSAGE")) {
            listMode = (intent.getStringExtra("IS_LIST_MESSAGE")
                    .equalsIgnoreCase("Y") ? true : false);
        }
        if (listMode) {
            chatType = ChatType.LIST;
            setTheme(R.style.AppTheme3_NoActionBar);
        }
        authType = intent.getIntExtra("INVOKER", 1);
        setupBiometricPrompt();
        if (intent.hasExtra("IS_GROUP_MESSAGE")) {
            isGroup = (intent.getStringExtra("IS_GROUP_MESSAGE")
                    .equalsIgnoreCase("Y") ? true : false);
            if (isGroup) {
                listMode = false;
                chatType = ChatType.GROUP;
            }
        }

        if ((intent.hasExtra("IS_BROADCAST_MESSAGE")
                && intent.getStringExtra("IS_BROADCAST_MESSAGE").equalsIgnoreCase("Y"))
                || contactJid.toLowerCase(Locale.ENGLISH).endsWith("@broadcast")) {
            chatType = ChatType.BROADCAST;
        }

        contact2 = null;

        // The header has to run before the adapter is built, because for groups it fills
        // contactsByJid, which the adapter receives.
        updateChatHeader();
        selectedMessages = new ArrayList<>();
        handler = new Handler();
        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
        // Load the first page of messages
        try {
            // The first page is loaded with 0 as the time argument and lastMessageTime as the
            // search target; notifyDataChanged runs even if loading fails.
            int offset = 0;
            messageStore.openDatabase();
            messages = messageStore.loadMessages(contactJid, MESSAGE_LOAD_LIMIT, offset, lastMessageTime);
        } catch (Exception ex) {
            AppLogger.logError(ex.getMessage(), ex);
        } finally {
            messageStore.notifyDataChanged();
        }
        // Message List UI
        chatLayoutManager = new LinearLayoutManager(this);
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
        // Up to 20 off-screen rows stay bound, and the list is allowed to change size as the
        // composer grows.
        messageList.setItemViewCacheSize(20);
        messageList.setDrawingCacheEnabled(true);
        messageList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        messageList.setHasFixedSize(false);
        messageList.animate();
        messageList.setAdapter(chatAdapter);
        // Initial position: after a search jump, the top. When the newest message is an unread
        // incoming one, the list goes to the newest row already read, so the unread rows follow
        // it. Otherwise the chat is marked read and the list goes to the end. With 50 rows of
        // which 47 to 49 are unread, the scan stops at row 46.
        if (messages != null && messages.size() > 1) {
            ChatClass latestMessage = messages.get(messages.size() - 1);
            if (lastMessageTime != -1) {
                messageList.scrollToPosition(0);
                lastMessageTime = -1;
            } else if (latestMessage != null &&
                    (!latestMessage.getAuthorUserName().equalsIgnoreCase(UserSession.getUserName())
                            && !"Y".equalsIgnoreCase(latestMessage.getMeReadYN()))
                    ) {
                int unreadPosition = messages.size() - 1;

                while (unreadPosition > 0) {
                    ChatClass m = messages.get(unreadPosition);
                    if ("Y".equalsIgnoreCase(m.getMeReadYN())) {
                        break;
                    } else {
                        unreadPosition--;
                    }
                }
                messageList.scrollToPosition(unreadPosition);
            } else {
                // Chats with no message or a single message skip positioning and are only marked
                // read.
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
        // When the list gets shorter, as when the keyboard opens, its content scrolls up by the
        // lost height so the bottom rows stay visible: a bottom going from 1800 to 1100 scrolls
        // 700 px.
        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    messageList.scrollBy(0, oldBottom - bottom);
                }
            }
        });
        // A tap changes the selection only while selection mode is on. A long press on anything
        // but an audio view turns selection on and selects the row, unless the adapter has set
        // selectedFlag, which is cleared after each long press.
        messageList.addOnItemTouchListener(new RecyclerItemTouchListener(this, messageList, new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                toggleSelection(view, position);
            }

            @Override
            public void onItemLongPress(View view, int position) {
                if (view.getId() == R.id.audio_view) {
                    return;
                }
                Boolean temp = ChatUI.getChatAdapter(ChatUI.this).selectedFlag;
                if (!temp) {
                    ChatUI.setActionModeActive(ChatUI.this, true);
                    toggleSelection(view, position);
                }
                ChatUI.getChatAdapter(ChatUI.this).selectedFlag = false;
            }
        }));
        // Marks the visible incoming messages as read and sends read receipts
        final int[] lastReadPosition = {-1};
        // Each scroll whose last visible row changed starts a thread that marks the visible
        // incoming unread rows read, in the store and in memory. A receipt is sent only when the
        // row's sentReadReceiptYN is "N". The one-element array lets that thread update the last
        // handled position.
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
                if (lastReadPosition[0] == lastVisibleItemPosition) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
                        for (int position = firstVisibleItemPosition; position <= lastVisibleItemPosition; position++) {
                            ChatClass message = ChatUI.getChatAdapter(ChatUI.this).getMessage(position);
                            if (message != null && message.getAuthorUserName() != null) {
                                if (!message.getAuthorUserName().toLowerCase().equals(UserSession.getUserName().toLowerCase())) {
                                    if (message.getMeReadYN() == null ||
                                            message.getMeReadYN().equalsIgnoreCase("N")) {
                                        messageStore.updateMessageReadStatus(message.getStanzaId());
                                        message.setMeReadYN("Y");
                                        if (message.getSentReadReceiptYN().equalsIgnoreCase("N")) {
                                            GIMXMPPConnection.getInstance(getApplicationContext())
                                                    .sendReadReceipt(message.getChatWithJid(),
                                                            message.getAuthorJid(), message.getStanzaId());
                                        }
                                    }
                                }
                            }
                        }
                        lastReadPosition[0] = lastVisibleItemPosition;
                    }
                }).start();

            }
        });
        // Loading an older page shows the progress bar after 2 seconds and loads the page older
        // than the first loaded row's time. The page is inserted at index 0 from the end
        // backwards, so its order is kept, and then the adapter may trigger loading again.
        chatAdapter.setLoadMoreListener(new RecyclerViewAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                ChatUI.getUiHandler(ChatUI.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatUI.getLoadingBar(ChatUI.this).setVisibility(ProgressBar.VISIBLE);
                        try {
                            MessageStore2 messageStore = new MessageStore2(getApplicationContext());
                            List<ChatClass> oldMessages = messageStore.loadMessages(ChatUI.getContactJid(ChatUI.this), ChatUI.getDefaultPageSize(),
                                    ((ChatClass) ChatUI.getMessages(ChatUI.this).get(0)).getDatetimeInMillis(), -1);
                            for (int i = oldMessages.size() - 1; i >= 0; i--) {
                                ChatClass oldMessage = oldMessages.get(i);
                                ChatUI.upsertMessage(ChatUI.this, oldMessage, false, false);
                            }
                        } catch (Exception ex) {
                            AppLogger.logError(ex.getMessage(), ex);
                        }
                        ChatUI.getChatAdapter(ChatUI.this).clearLoadMoreTriggered();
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
                        String[] targets = ChatUI.getContactJid(ChatUI.this).split(",");
                        long messageTimeStamp = -1;
                        if (chatType == ChatType.BROADCAST) {
                            String broadcastJid = ChatUI.getContactJid(ChatUI.this);
                            messageTimeStamp = ChatUI.sendMessage(ChatUI.this, content, broadcastJid);
                            targets = ChatUI.getBroadcastJids(ChatUI.this).split(",");
                        }
                        for (String target : targets) {
                            if (target != null && !target.trim().isEmpty()) {
                                ChatUI.sendMessage(ChatUI.this, content, target.trim(), messageTimeStamp);
                            }
                        }
                        hasPendingMedia = false;
                        isSending = false;
                        resetComposer();
                    }
                });
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Opening attachments ends any selection and clears the composer before showing the sheet
        // built in showAttachmentOptions.
        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUI.clearSelection(ChatUI.this);
                resetComposer();
                bottomSheet.show();
            }
        });

        // Toggles the extras panel and moves the list parent's bottom margin: 60 when the panel is
        // hidden, the panel's height plus 40 when it is shown, or 410 + 40 = 450 while the panel
        // has not been measured yet.
        final LinearLayout extrasLayout = findViewById(R.id.viewpager_extras);
        View controlsOpen = findViewById(R.id.controls_open);
        controlsOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parent = findViewById(R.id.parent_list);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
                if (extrasLayout.getVisibility() == View.VISIBLE) {
                    extrasLayout.setVisibility(View.GONE);
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 60);
                } else {
                    extrasLayout.setVisibility(View.VISIBLE);
                    int bottomMargin;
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
        // The format, tags and gimoji buttons each swap the row of control buttons for their
        // panel, and the matching close buttons swap back; each change re-measures the list
        // margin.
        findViewById(R.id.button_format).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.GONE);
                findViewById(R.id.extras).setVisibility(View.VISIBLE);
                ChatUI.adjustMessageListMargin(ChatUI.this);
            }
        });
        findViewById(R.id.close_extras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.VISIBLE);
                findViewById(R.id.extras).setVisibility(View.GONE);
                ChatUI.adjustMessageListMargin(ChatUI.this);
            }
        });

        findViewById(R.id.button_tags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.GONE);
                findViewById(R.id.extras_tags).setVisibility(View.VISIBLE);
                ChatUI.adjustMessageListMargin(ChatUI.this);
            }
        });
        findViewById(R.id.close_extras_tags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.VISIBLE);
                findViewById(R.id.extras_tags).setVisibility(View.GONE);
                ChatUI.adjustMessageListMargin(ChatUI.this);
            }
        });
        // The gimoji panel is a four-row horizontal grid over cachedJsonArray, with images under
        // the server's gimojis_v2 path. A pick sets the gimoji's name as caption and sends its URL
        // as media to every recipient at once.
        findViewById(R.id.button_gmoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.GONE);
                findViewById(R.id.extras_gmoji).setVisibility(View.VISIBLE);
                RecyclerView gimojiRecyclerView = (RecyclerView) findViewById(R.id.gmogirecyclerview);
                final String baseUrl = PreferenceStore2.getBaseUrl(GIMApplication.getAppContext());
                gimojiRecyclerView.setLayoutManager(new GridLayoutManager(ChatUI.this, 4, RecyclerView.HORIZONTAL, false));

                GimojiAdapter adapter2 = new GimojiAdapter(ChatUI.this, cachedJsonArray, baseUrl + "/resources/gimojis/gimojis_v2");
                adapter2.setOnItemClickListener(new GimojiAdapter.OnGimojiClickListener() {
                    @Override
                    public void onItemClick(View view, String name, String code) {
                        ChatUI.setDefaultMediaDescription(ChatUI.this, name);
                        ChatUI.sendToRecipients(ChatUI.this, baseUrl + "/resources/gimojis/gimojis_v2/" + code);
                    }
                });
                gimojiRecyclerView.setAdapter(adapter2);
                ChatUI.adjustMessageListMargin(ChatUI.this);
                ChatUI.hideKeyboard(ChatUI.this, ChatUI.this);
            }
        });
        findViewById(R.id.close_extras_gmoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.input_extra_controls1).setVisibility(View.VISIBLE);
                findViewById(R.id.extras_gmoji).setVisibility(View.GONE);
                ChatUI.adjustMessageListMargin(ChatUI.this);
            }
        });
        final Button italic = findViewById(R.id.italic);
        final Button bold = findViewById(R.id.bold);
        final Button expand = findViewById(R.id.expand);
        final Button color = findViewById(R.id.color);
        final Button underline = findViewById(R.id.underline);
        // The underline button drives isExpandedMode, which sendMessage turns into <u> tags.
        // Active buttons turn black and inactive ones ash; if setting the colour throws
        // NullPointerException, it is set again by API level.
        underline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                ChatUI.applyTextStyle(ChatUI.this);
                ChatUI.adjustMessageListMargin(ChatUI.this);
            }
        });
        // Colour picking is handled by ColorPickerClickListener, given this activity and the
        // button.
        color.setOnClickListener(new ColorPickerClickListener(this, color));
        italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                ChatUI.applyTextStyle(ChatUI.this);
            }
        });
        bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                ChatUI.applyTextStyle(ChatUI.this);
            }
        });
        // Toolbar taps open the contact or group details only after the JID parses with JidCreate;
        // a malformed JID is logged and the tap is ignored. One-to-one chats also show the active
        // dot when the status time is within 1000 * 60 = 60000 ms.
        if (contactLoaded) {
            if (ChatType.ONE_TO_ONE.equals(chatType)) {
                if (contact2 != null) {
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
                            JidCreate.from(ChatUI.getContactJid(ChatUI.this));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChatUI.openContactDetail(ChatUI.this);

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
                            JidCreate.from(ChatUI.getContactJid(ChatUI.this));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChatUI.openContactDetail(ChatUI.this);

                                }
                            });
                        } catch (XmppStringprepException ex) {
                            AppLogger.logError(ex.getMessage(), ex);
                        }

                    }
                });
            } else if (ChatType.GROUP.equals(chatType) ||
                    ChatType.LIST.equals(chatType)) {
                ImageView imageView = (ImageView) toolbar.findViewById(R.id.imLogoTop);
                TextView textView = (TextView) toolbar.findViewById(R.id.txtTitleH);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatUI.openContactDetail(ChatUI.this);
                    }
                });
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatUI.openContactDetail(ChatUI.this);
                    }
                });
            }
        }
        // Broadcast chats get the same toolbar handlers whether or not a contact was loaded.
        if (chatType == ChatType.BROADCAST) {
            toolbar.findViewById(R.id.top_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JidCreate.from(ChatUI.getContactJid(ChatUI.this));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatUI.openContactDetail(ChatUI.this);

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
                        JidCreate.from(ChatUI.getContactJid(ChatUI.this));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatUI.openContactDetail(ChatUI.this);

                            }
                        });
                    } catch (XmppStringprepException ex) {
                        AppLogger.logError(ex.getMessage(), ex);
                    }
                }
            });
        }
        // Draft restore and read marking run on their own threads, so onCreate does not wait for
        // the stores.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatUI.restoreTypedMessage(ChatUI.this);
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatUI.markMessagesRead(ChatUI.this);
            }
        }).start();
        // The jump card scrolls to the newest row and clears the unread counter.
        previewCard = findViewById(R.id.fab1);
        previewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    previewCard.setVisibility(View.GONE);
                    ChatUI.unreadCount = 0;
                    messageList.scrollToPosition(messageList.getAdapter().getItemCount() - 1);
                } catch (Exception e) {
                    AppLogger.logError(e.getMessage(), e);
                }
            }
        });
        // After each tag change, only the indicators for checked tags c, i and d are shown,
        // matched without case.
        tagGroup = findViewById(R.id.message_tags);
        tagGroup.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(MultiSelectToggleGroup group, int checkedId,
                                         boolean isChecked) {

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
                ChatUI.adjustMessageListMargin(ChatUI.this);
            }
        });

        updateUnreadAlert();
    }

    /**
     * Groups and lists share the group menu, with the E2EE reset hidden for lists. One-to-one
     * chats pick the favourite, unfavourite or not-in-contacts menu, and broadcast chats inflate
     * no menu here. Calls are hidden for gateway and chatbot JIDs and when flag 8 or 10 is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if (ChatType.GROUP.equals(chatType) || ChatType.LIST.equals(chatType)) {
            inflater.inflate(R.menu.menu_chat_group, menu);
            if (listMode) {
                menu.findItem(R.id.resetE2EE).setVisible(false);
            }
        } else if (ChatType.LIST.equals(chatType)) {
            inflater.inflate(R.menu.menu_chat_group, menu);
        } else if (ChatType.ONE_TO_ONE.equals(chatType)) {
            if (contactLoaded) {
                if (isFavorite) {
                    inflater.inflate(R.menu.menu_chat_unfav, menu);
                } else {
                    inflater.inflate(R.menu.menu_chat, menu);
                }
            } else {
                inflater.inflate(R.menu.menu_chat_not_in_contact, menu);
            }
        }

        // The mute item's title names what the next tap does: "Un Mute" while muted.
        if (chatType != ChatType.BROADCAST) {
            if (isMuted) {
                if (menu.findItem(R.id.mute) != null) {
                    menu.findItem(R.id.mute).setTitle("Un Mute");
                }
            } else {
                if (menu.findItem(R.id.mute) != null) {
                    menu.findItem(R.id.mute).setTitle("Mute Notification Sound");
                }
            }
        }
        try {
            if (contactJid != null && (contactJid.contains("@apigateway") || contactJid.contains("chatbot.example"))) {
                if (menu.findItem(R.id.vid_call) != null) {
                    menu.findItem(R.id.vid_call).setVisible(false);
                }
                if (menu.findItem(R.id.aud_call) != null) {
                    menu.findItem(R.id.aud_call).setVisible(false);
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }

        if (!FeatureFlags.isEnabled(8) && menu.findItem(R.id.aud_call) != null) {
            menu.findItem(R.id.aud_call).setVisible(false);
        }

        if (!FeatureFlags.isEnabled(10) && menu.findItem(R.id.vid_call) != null) {
            menu.findItem(R.id.vid_call).setVisible(false);
        }

        // Report appears only for a single selected message from someone else that carries a
        // non-empty signature (fmt_tsig).
        if (menu.findItem(R.id.report_message) == null) {
            return true;
        }
        menu.findItem(R.id.report_message).setVisible(false);
        if (selectedMessages != null && selectedMessages.size() == 1) {
            MessageWrapper wrapper = new MessageWrapper(selectedMessages.get(0).getMessage());
            if (!selectedMessages.get(0).getAuthorUserName().equalsIgnoreCase(UserSession.getCurrentUserName())) {
                if (!wrapper.getFmt_tsig().isEmpty()){
                    menu.findItem(R.id.report_message).setVisible(true);
                }
            }
        }
        return true;
    }

    /**
     * Stops the progress loop, stops and releases any player, and detaches the adapter from the
     * list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timerHandler.removeCallbacks(progressUpdateRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        messageList.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Report opens ReportMessage with the first selected message's stanza id.
        if (item.getItemId() == R.id.report_message) {
            ChatClass chatClass = selectedMessages.get(0);
            Intent intent = new Intent(ChatUI.this, ReportMessage.class);
            intent.putExtra("STANZA", chatClass.getStanzaId());
            startActivity(intent);
        }

        if (item.getItemId() == R.id.share && selectedMessages.size() == 1) {
            ChatClass chatClass = selectedMessages.get(0);
            MessageWrapper wrapper = new MessageWrapper(chatClass.getMessage());
            Uri imageUri = Uri.fromFile(new File(chatClass.getAttachmentPath()));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            if (wrapper.getContentType() == MessageWrapper.ContentType.MEDIA) {
                if (MessageTypeHelper.detectMimeCategory(chatClass.getAttachmentPath(), true).toString().startsWith("IMAGE")) {
                    share.setType("image/*");
                } else if (MessageTypeHelper.detectMimeCategory(chatClass.getAttachmentPath(), true).toString().startsWith("VIDEO")) {
                    share.setType("video/*");
                } else if (MessageTypeHelper.detectMimeCategory(chatClass.getAttachmentPath(), true).toString().startsWith("AUDIO")) {
                    share.setType("audio/aac");
                } else if (MessageTypeHelper.detectMimeCategory(chatClass.getAttachmentPath(), true).toString().startsWith("PDF")) {
                    share.setType("application/pdf");
                } else if (MessageTypeHelper.detectMimeCategory(chatClass.getAttachmentPath(), true).toString().
                        startsWith("OFFICE")) {
                    // Office documents are recognised by the extension after the last dot; all six
                    // listed extensions are sent as "application/msword".
                    int i = chatClass.getAttachmentPath().lastIndexOf('.');
                    String ext = chatClass.getAttachmentPath().substring(i);
                    if (ext.equals(".doc") || ext.equals(".docx") || ext.equals(".ppt") || ext.equals(".pptx") ||
                            ext.equals(".xls") || ext.equals(".xlsx")) {
                        share.setType("application/msword");
                    }
                }
                allowFileUriExposure();
                startActivity(Intent.createChooser(share, "Share Attachment"));
            }
        }

        // With INVOKER other than 1, MainActivity is brought forward with CLEAR_TOP; the item is
        // then passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            if (authType != 1) {
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

            return super.onOptionsItemSelected(item);
        }

        // Resetting group E2EE deletes this user's own group session and sends a reset notice for
        // the group.
        if (ChatType.GROUP.equals(chatType) || ChatType.LIST.equals(chatType)) {
            if (item.getItemId() == R.id.resetE2EE) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Reset end-to-end encryption session?");
                builder.setMessage("This may help if anyone in this group is unable to decrypt your messages.");
                builder.setPositiveButton("RESET", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        E2eeStore e2eeStore = new E2eeStore(GIMApplication.getInstance());
                        e2eeStore.deleteGroupSessionOfSelf(ChatUI.getContactJid(ChatUI.this));
                        GroupKeyExchange.sendSessionResetNotice(ChatUI.getContactJid(ChatUI.this));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {

            // Calls need microphone and phone-state permission, plus camera for video and storage
            // below Android 13. Missing permissions are requested with code 12 (video) or 11
            // (audio), and onRequestPermissionsResult starts the call once they are granted.
            if (item.getItemId() == R.id.vid_call) {
                if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    startVideoCall("line 522");
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
                }
            } else if (item.getItemId() == R.id.aud_call) {
                if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    startAudioCall("line 548");
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                }
            } else if (item.getItemId() == R.id.fav) {
                // Favourite changes need a loaded contact. The new state goes to
                // ContactLoader.markChatRead, and the menu is rebuilt to swap the item.
                if (!contactLoaded) {
                    return false;
                }
                isFavorite = true;
                ContactLoader.markChatRead(getApplicationContext(), contactJid, isFavorite);
            } else if (item.getItemId() == R.id.unfav) {
                if (!contactLoaded) {
                    return false;
                }
                isFavorite = false;
                ContactLoader.markChatRead(getApplicationContext(), contactJid, isFavorite);
            }
            invalidateOptionsMenu();
        }

        // The title is set to match the state after the toggle: while unmuted it becomes "Un Mute"
        // and toggleMute mutes. Groups and lists pass true for the history flag.
        if (item.getItemId() == R.id.mute) {
            item.setTitle(isMuted ? "Mute Notification Sound" : "Un Mute");
            toggleMute(ChatType.GROUP.equals(chatType) || ChatType.LIST.equals(chatType));
        }
        if (item.getItemId() == R.id.clear) {
            showClearChatDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the receiver registered in onResume, dismisses the attachment sheet, and pauses
     * any audio the adapter is playing.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.getApplication().unregisterReceiver(broadcastReceiver);
        // No chat counts as open while this screen is not in the foreground.
        UserSession.setActiveJid("");
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }

        if (chatAdapter.mediaPlayer != null) {
            chatAdapter.mediaPlayer.pause();
        }
    }

    /**
     * Adds the share menu each time the menu is prepared, and shows share only while isMuted2 is
     * set, that is, when one non-text message is selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_share, menu);
        if (isMuted2) {
            if (menu.findItem(R.id.share) != null) {
                menu.findItem(R.id.share).setVisible(true);
            }
        } else {
            menu.findItem(R.id.share).setVisible(false);
        }
        return true;
    }

    /**
     * Codes 12 and 11 recheck every call permission and start the video or audio call. Codes 9 and
     * 10 need the single requested permission granted, then resume the camera or the recorder
     * panel.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 12) {
            if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)

                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                startVideoCall("line 1178");
            } else {
                SKToast.show(getApplicationContext(), "Some required permissions are not granted.", SKToast.POSITION.CENTRE);
            }
            return;
        }

        if (requestCode == 11) {
            if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                startAudioCall("line 1193");
            } else {
                SKToast.show(getApplicationContext(), "Some required permissions are not granted.", SKToast.POSITION.CENTRE);
            }
            return;
        }


        if (requestCode == 9) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchShare(Define.SHARETYPE.CAM);
            } else {
                SKToast.show(getApplicationContext(), "Please provide permissions to access Camera", SKToast.POSITION.CENTRE);
            }
        }
        if (requestCode == 10) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioControlsVisible(true);
            } else {
                SKToast.show(getApplicationContext(), "Please provide permissions to record audio", SKToast.POSITION.CENTRE);
            }
        }
    }
    /**
     * Scheduled by updatePlaybackProgress every 100 ms while a player exists; onDestroy removes
     * it.
     */
    public Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            ChatUI.runRefreshTask(ChatUI.this);
        }
    };

    /**
     * Brings the screen up to date on each return: header and send permissions, notification
     * clearing, the active JID, rows stored after the newest loaded row, the broadcast receiver,
     * read marking and the list margin.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateChatHeader();
        NotificationHelper.clearUnreadNotifications(getApplicationContext());
        UserSession.setActiveJid(contactJid);

        //SYNC: Make sure the missing messages are inserted to the list if any
        try {
            MessageStore2 storage = new MessageStore2(getApplicationContext());
            // Rows added while the screen was away are appended after the newest loaded row's id;
            // with fewer than two rows loaded this step is skipped.
            if (messages != null && messages.size() > 1) {
                List<ChatClass> missingMessages = storage.loadMessagesAfter(contactJid, messages.get(messages.size() - 1).getId());
                for (int i = 0; i < missingMessages.size(); i++)
                    upsertMessage(missingMessages.get(i), true, false);
            }
        } catch (Exception ex) {
            AppLogger.logError(ex.getMessage(), ex);
        }

        // These per-chat actions end with the JID's local part, so "a.b@host" gives
        // CHAT_INACTIVATED_a.b and only this chat's events match.
        final String inactivatedAction = "in.nic.gimkerala.CHAT_INACTIVATED_" + contactJid.split("@")[0];
        final String presenceAction = "in.nic.gimkerala.CONTACT_PRESENCE_CHANGED_" + contactJid.split("@")[0];

        // Each action is handled on the UI thread. Most compare the sender's local part with this
        // chat's and then load rows from the store. Any exception inside is swallowed.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                final String action = intent.getAction();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // New group messages: a recall that replaces a loaded row ends the
                            // handling here. Otherwise every row stored after the newest loaded id
                            // is appended (from 0 when the list is empty, so all rows), and the
                            // jump counter goes up once for the batch.
                            if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.NEW_GROUP_MESSAGE")) {
                                String receivedMsgFrom = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_FROM_GROUP");
                                String presenceID = receivedMsgFrom.split("@")[0];
                                if (presenceID.equals(getContactJid(ChatUI.this).split("@")[0])) {

                                    String msgId = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");

                                    // Skip a resent message that is already known
                                    if (msgId != null && msgId.startsWith("R_")) {
                                        if (replaceRecalledMessage(ChatUI.this, msgId)) {
                                            return;
                                        }
                                    }

                                    MessageStore2 storage = new MessageStore2(getApplicationContext());
                                    long from = 0L;
                                    if (getMessages(ChatUI.this) != null && getMessages(ChatUI.this).size() > 0) {
                                        from = ((ChatClass) getMessages(ChatUI.this).get(getMessages(ChatUI.this).size() - 1)).getId();
                                    }
                                    List<ChatClass> pendingMessages = storage.loadMessagesAfter(getContactJid(ChatUI.this), from);
                                    if (pendingMessages.size() > 0) {
                                        unreadCount++;
                                        avatarText.setText(String.valueOf(unreadCount));
                                        previewCard.setVisibility(View.VISIBLE);
                                    }
                                    for (int i = 0; i < pendingMessages.size(); i++) {
                                        //update messages for the current view
                                        upsertMessage(ChatUI.this, pendingMessages.get(i), true, false);
                                    }
                                }
                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.REFRESH_UI_GROUP")) {

                                // A refreshed group row is looked up by stanza id and upserted at
                                // once; the refresh below for other chats waits 300 ms before the
                                // lookup.
                                String msgFrom = intent.getStringExtra("b_from");
                                String id = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                if (msgFrom != null && msgFrom.split("@")[0].equals(getContactJid(ChatUI.this).split("@")[0])) {

                                    MessageStore2 dbHelper = new MessageStore2(getApplicationContext());
                                    ChatClass cc = dbHelper.findMessageByStanzaId(id);
                                    if (cc != null)
                                        upsertMessage(ChatUI.this, cc, true, false);

                                }

                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.REFRESH_UI")) {

                                String msgFrom = intent.getStringExtra("b_from");
                                final String id = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                if (msgFrom != null && msgFrom.split("@")[0].equals(getContactJid(ChatUI.this).split("@")[0])) {

                                    getUiHandler(ChatUI.this).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MessageStore2 dbHelper = new MessageStore2(getApplicationContext());
                                            ChatClass cc = dbHelper.findMessageByStanzaId(id);
                                            if (cc != null)
                                                upsertMessage(ChatUI.this, cc, true, false);
                                        }
                                    }, 300);

                                }

                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.REFRESH_READ")) {

                                // A read receipt carries the stanza id and, in b_body, the number
                                // of messages to mark, defaulting to 0.
                                String msgFrom = intent.getStringExtra("b_from");
                                String msgId = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                int position = intent.getIntExtra("b_body", 0);
                                if (msgFrom != null && msgFrom.split("@")[0].equals(getContactJid(ChatUI.this).split("@")[0])) {
                                    markMessagesRead(ChatUI.this, msgId, position);
                                }

                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.UPLOAD_PROGRESS")) {
                                // Upload progress is not shown here
                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.newmessage")) {

                                // New messages follow the group path; chats other than one-to-one
                                // are also marked read in the store first.
                                String from = intent.getStringExtra("b_from");
                                String presenceID = from.split("@")[0];
                                if (presenceID.equals(getContactJid(ChatUI.this).split("@")[0])) {
                                    final String id = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                    if (id != null && id.startsWith("R_")) {
                                        // Skip a resent message that is already known
                                        if (replaceRecalledMessage(ChatUI.this, id)) {
                                            return;
                                        }
                                    }

                                    MessageStore2 storage = new MessageStore2(getApplicationContext());
                                    if (!ChatType.ONE_TO_ONE.equals(chatType)) {
                                        try {
                                            storage.openDatabase();
                                            storage.markChatRead(getContactJid(ChatUI.this).toLowerCase());
                                        } catch (Exception ex) {
                                            AppLogger.logError(ex.getMessage(), ex);
                                        } finally {
                                            storage.notifyDataChanged();
                                        }
                                    }
                                    storage = new MessageStore2(getApplicationContext());
                                    // Despite its name, from_time holds the newest loaded row's
                                    // id, the same boundary the group path uses.
                                    long from_time = 0;
                                    if (getMessages(ChatUI.this).size() > 0) {
                                        from_time = ((ChatClass) getMessages(ChatUI.this).get(getMessages(ChatUI.this).size() - 1)).getId();
                                    }
                                    List<ChatClass> pendingMessages = storage.loadMessagesAfter(getContactJid(ChatUI.this), from_time);
                                    if (pendingMessages.size() > 0) {
                                        unreadCount++;
                                        avatarText.setText(String.valueOf(unreadCount));
                                        previewCard.setVisibility(View.VISIBLE);
                                    }
                                    for (int i = 0; i < pendingMessages.size(); i++) {
                                        //update messages for the current view
                                        upsertMessage(ChatUI.this, pendingMessages.get(i), true, false);
                                    }
                                }
                            } else if (action.equalsIgnoreCase("in.nic.gimkerala.gimpack.CONTACT_SYNC")) {
                                try {
                                    // A synced contact matching this chat updates the title and
                                    // hides the add-contact banner.
                                    String jsonResult = intent.getStringExtra("in.nic.gimkerala.gimpack.CONTACT_DATA");
                                    final GimContact contact = new Gson().fromJson(jsonResult,
                                            GimContact.class);
                                    if (contact != null && contact.getJid().equalsIgnoreCase(getContactJid(ChatUI.this))) {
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
                                // Recovered E2EE messages, and E2EE info messages below, are
                                // reloaded by stanza id and upserted.
                                try {
                                    String msgFrom = intent.getStringExtra("b_from");
                                    String messageId = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                                    if (msgFrom.split("@")[0].equals(getContactJid(ChatUI.this).split("@")[0])) {
                                        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
                                        ChatClass cc = messageStore.findMessageByStanzaId(messageId);
                                        if (cc != null) {
                                            upsertMessage(ChatUI.this, cc, true, false);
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
                                    if (msgFrom.split("@")[0].equals(getContactJid(ChatUI.this).split("@")[0])) {
                                        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
                                        ChatClass cc = messageStore.findMessageByStanzaId(messageId);
                                        if (cc != null) {
                                            upsertMessage(ChatUI.this, cc, true, false);
                                        }
                                    }
                                    AppLogger.logError("E2EE:- Info message added! ", null);
                                } catch (Exception ex) {
                                    AppLogger.logError("E2EE:- Exptn in broadcast(Info): ", ex);
                                }
                            } else if (action.equalsIgnoreCase(inactivatedAction)) {
                                // An inactivated chat disables sending and shows the supplied
                                // reason as both hint and toast.
                                final String msg = intent.getStringExtra("in.nic.gimkerala.CHAT_INACTIVATED_INFO");
                                getSendButton(ChatUI.this).setEnabled(false);
                                getMessageInput(ChatUI.this).setEnabled(false);
                                getAttachmentButton(ChatUI.this).setEnabled(false);
                                getMessageInput(ChatUI.this).setHint(msg);
                                findViewById(R.id.controls_open).setEnabled(false);
                                SKToast.show(getApplicationContext(), msg);

                            } else if (action.equalsIgnoreCase(presenceAction)) {
                                final String status = intent.getStringExtra("STATUS_MESSAGE");
                                showPresenceStatus(ChatUI.this, status);
                            }
                        } catch (Exception ex) {

                        }

                    }
                });
            }
        };
        // The filter lists every action the receiver handles, including the two per-chat actions
        // built above.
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

        // Registered on the application context with a broadcast permission, so only senders
        // holding that permission reach this receiver.
        getApplication().registerReceiver(broadcastReceiver, filter, "in.nic.gimkerala.GIMPERMISSION", null);

        // markMessagesRead runs off the main thread so it does not block resume.
        new Thread(new Runnable() {
            @Override
            public void run() {
                markMessagesRead(ChatUI.this);
            }
        }).start();

        adjustMessageListMargin();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The stop work runs on one background thread in order; the draft is saved first, followed
        // by the store updates.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveDraftMessage();
                deleteChat(ChatUI.this);
                saveChatSession(ChatUI.this);
                markMessagesRead(ChatUI.this);
            }
        }).start();
    }

    /**
     * The action mode menu comes from menu_group_detail.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        android.view.MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_group_detail, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeActive = false;
    }

    /**
     * One tick of the playback loop: moves the seek bar and playbackPosition to the player's
     * position and schedules the next tick 100 ms later. The loop ends once releasePlayer has
     * cleared the player.
     */
    public final void updatePlaybackProgress() {
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            audioSeekBar.setProgress(currentPosition);
            playbackPosition = currentPosition;
            timerHandler.postDelayed(progressUpdateRunnable, 100);
        }
    }

    /**
     * True when the last visible row is among the last five: with 100 rows, position 95 or higher
     * counts. Any exception, such as a missing adapter, gives false.
     */
    public boolean isScrolledNearEnd() {
        boolean res = false;
        try {
            if (((LinearLayoutManager) messageList.getLayoutManager()).findLastVisibleItemPosition() >= messageList.getAdapter().getItemCount() - 5) {
                res = true;
            }
        } catch (Exception ex) {
        }
        return res;
    }

    /**
     * Sends content (a gimoji URL) as a media message to every recipient, using the same broadcast
     * record pattern as the send button. Does nothing while the send button is disabled.
     */
    public final void sendToRecipients(String content) {

        if (!sendButton.isEnabled()) return;
        isMedia = true;
        attachmentPath = content;
        long msgId = -1;
        String[] recipients = contactJid.split(",");
        if (chatType == ChatType.BROADCAST) {

            msgId = sendMessage(content, contactJid);
            recipients = broadcastJids.split(",");

        }
        for (String recipient : recipients) {
            if (recipient == null || recipient.trim().isEmpty()) continue;
            sendMessage(content, recipient.trim(), msgId);
        }
        hasPendingMedia = false;
        isSending = false;
        resetComposer();

    }

    /**
     * True only when the chat is not an API gateway, cbot or list chat, and every selected message
     * was sent by the user, is not a recall, and was inserted less than 3600000 ms (one hour) ago.
     * An empty selection gives true.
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

    /**
     * Hides the preview and forgets its metadata, so no later message carries it.
     */
    public void hideLinkPreview() {
        linkMetaData = null;
        divider.setVisibility(View.GONE);
    }

    /** Allows handing a file:// URI to another app on API 24+. */
    public static void allowFileUriExposure() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                AppLogger.logError(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the composer to its idle state: no staged attachment or size, no selection, contact
     * card and recorder panel hidden, link preview and formatting cleared, and the margin
     * re-measured. It needs audioControls to have been bound by showAttachmentOptions.
     */
    public void resetComposer() {

        this.isMedia = false;
        attachPanel.setVisibility(View.GONE);
        callView.setVisibility(View.GONE);
        this.attachmentPath = null;
        this.elapsedMillis = 0;
        // clearSelection runs here, so any reset also leaves selection mode.
        clearSelection();
        contactInfoPanel.setVisibility(View.GONE);
        audioControls.setVisibility(View.GONE);
        hideLinkPreview();
        resetFormattingButtons();
        adjustMessageListMargin();
    }

    /**
     * Turns every formatting toggle off with its button greyed to ash, hides the tag indicators,
     * unchecks all tags and restyles the input. fontColor becomes "" while colorText is false.
     */
    public final void resetFormattingButtons() {
        final Button italicButton = findViewById(R.id.italic);
        final Button boldButton = findViewById(R.id.bold);
        final Button expandButton = findViewById(R.id.expand);
        final Button colorButton = findViewById(R.id.color);
        final Button underlineButton = findViewById(R.id.underline);

        this.isExpandedMode = false;
        underlineButton.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.getColor(getApplicationContext(), R.color.ash) : getResources().getColor(R.color.ash));

        this.fontColor = "";
        this.colorText = false;
        colorButton.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.getColor(getApplicationContext(), R.color.ash) : getResources().getColor(R.color.ash));

        this.isItalic = false;
        italicButton.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.getColor(getApplicationContext(), R.color.ash) : getResources().getColor(R.color.ash));

        this.isBold = false;
        boldButton.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.getColor(getApplicationContext(), R.color.ash) : getResources().getColor(R.color.ash));


        findViewById(R.id.selected_tag_c).setVisibility(View.GONE);
        findViewById(R.id.selected_tag_i).setVisibility(View.GONE);
        findViewById(R.id.selected_tag_d).setVisibility(View.GONE);
        tagGroup.clearCheck();

        applyTextStyle();
    }

    /*
     * Toggles the selection of the message at the given position while in action mode
     * and updates which action bars and buttons are shown for the current selection.
     */
    public void toggleSelection(View view, final int position) {
        // In selection mode, forward, copy and star start visible and DigiLocker and info hidden;
        // the checks below then narrow them.
        if (actionModeActive) {
            callContainer.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            // Locks messages while the row is read and changed, the same lock upsertMessage takes.
            synchronized (messages) {
                ChatClass message = messages.get(position);
                // Info, warning, group-activity, server-error and call-activity rows cannot be
                // selected.
                if (message.getMessageType().equals("INFO_SUCCESS")
                        || message.getMessageType().equals("INFO_WARNING")
                        || message.getMessageType().equals("INFO_GROUP_ACTIVITY")
                        || message.getMessageType().equals("SERVER_ERROR")
                        || message.getMessageType().equals("INFO_CALL_ACTIVITY"))
                    return;

                // A second tap deselects the row. The count is kept at 0 or above, and reaching 0
                // ends selection mode.
                if (selectedMessages.indexOf(message) != -1) {
                    int indexi = messages.indexOf(message);
                    messages.get(indexi).setSelected(false);
                    chatAdapter.refreshItem(indexi);
                    selectedMessages.remove(message);
                    updateSelectionActions();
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

                // The count label shows selectedCount, so three selected rows show "3".
                countText.setText("" + selectedCount);
                // Single selection: private reply for others' messages in groups and lists,
                // message info for the user's own group messages, and reply with isSending set.
                // Send therefore replies to this message until the selection changes.
                if (selectedCount == 1) {
                    ChatClass chatClass = messages.get(position);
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
                    isSending = true;
                    final ChatClass m = selectedMessages.get(0);
                    copyOtpButton.setVisibility(View.GONE);

                    // A received text with six consecutive digits and the word "OTP" offers Copy
                    // OTP with the code in its label, such as "Copy OTP 482913".
                    if (m.getMessageType().equalsIgnoreCase("TEXT_RECEIVED")) {
                        groupName = extractOtp(m.getMessage(), 6);

                        if (groupName != null && !groupName.isEmpty()) {
                            copyOtpButton.setVisibility(View.VISIBLE);
                            copyOtpText.setText("Copy OTP " + groupName);

                        } else {
                            copyOtpButton.setVisibility(View.GONE);
                        }
                    }

                    // DigiLocker upload is offered only for a sent or received PDF.
                    if (chatClass.getMessageType().equals(MessageType.typeName(MessageType.Type.PDF_RECEIVED)) || chatClass.getMessageType().equals(MessageType.typeName(MessageType.Type.PDF_SENT))) {
                        callContainer.setVisibility(View.VISIBLE);
                    } else
                        callContainer.setVisibility(View.GONE);
                } else {
                    // With several rows selected, reply mode, the reply panel, private reply and
                    // OTP copy are turned off.
                    isSending = false;
                    downloadLayout.setVisibility(View.GONE);
                    bottomBarLayout.setVisibility(View.GONE);
                    formatBar.setVisibility(View.GONE);
                    copyOtpButton.setVisibility(View.GONE);
                }
                // Per selected message: tags containing "C" hide forward and copy and stop the
                // scan; non-text hides copy; a received ".apk" hides forward, email and reply; a
                // recall hides forward, email, the reply panel, reply, private reply and star.
                for (ChatClass ch : selectedMessages) {
                    if (ch.getMessageTags() != null && !ch.getMessageTags().isEmpty()) {
                        if (ch.getMessageTags().contains("C")) {
                            headerLayout.setVisibility(View.GONE);
                            bottomContainer.setVisibility(View.GONE);
                            break;
                        }
                    }
                    if (!ch.getMessageType().equalsIgnoreCase("TEXT_RECEIVED") && !ch.getMessageType().equalsIgnoreCase("TEXT_SENT")) {
                        bottomContainer.setVisibility(View.GONE);
                    }
                    if (ch.getMessageType().equalsIgnoreCase("OTHER_RECEIVED")) {
                        if (ch.getAttachmentPath() != null && ch.getAttachmentPath().toLowerCase().endsWith(".apk")) {
                            headerLayout.setVisibility(View.GONE);
                            emailButton.setVisibility(View.GONE);
                            bottomBarLayout.setVisibility(View.GONE);
                        }
                    }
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
            // Outside selection mode a tap on a system row returns at once; other taps only resync
            // the adapter's mode below.
            if (position >= 0 && position < messages.size()
                    && (messages.get(position).getMessageType().equals("INFO_SUCCESS")
                    || messages.get(position).getMessageType().equals("INFO_WARNING")
                    || messages.get(position).getMessageType().equals("INFO_GROUP_ACTIVITY")
                    || messages.get(position).getMessageType().equals("SERVER_ERROR")
                    || messages.get(position).getMessageType().equals("INFO_CALL_ACTIVITY")))
                return;
        }
        // The adapter's selection mode follows whether anything is selected.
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
        // Unlike deleteSelectedMessages, rows are only marked deleted. Each then gets a recall to
        // the whole chat through sendRecallMessage, which also replaces the loaded row.
        // notifyDataChanged runs even after an error.
        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
        try {
            messageStore.openDatabase();
            messageStore.markMessagesDeleted(selectedMessages);
            for (ChatClass ch : selectedMessages) {
                if (ch.isMedia()) {
                    try {
                        File sender = new File(ch.getAttachmentPath());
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
     * Sends a transcript of the chosen messages by mail off the main thread while a progress
     * dialog is shown. "OK" from MailComposer.sendEmail shows "Mail Sent"; any other result is
     * shown as the toast text.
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
            // The dialog is created here, shown in onPreExecute and dismissed in onPostExecute.
            this.progressDialog = new ProgressDialog(this.activity);
            this.callback = listener;
            this.messages = messages;
        }

        @Override
        public String doInBackground(String... params) {
            return new MailComposer(activity).sendEmail(messages, to);
        }

        @Override
        public void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The listener's onAddressRemoved is called on success and onAddressAdded on failure,
            // each only when a listener was given.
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
}
