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
import app.core.AuthPromptHelper;
import app.core.SandesHomeActivity;
import org.json.JSONArray;

/**
 * Chat screen activity. The static helpers below each take the instance as their first argument
 * and forward to one of its members, so they need a non-null instance. Their names often differ
 * from what they do, so read the body before calling one.
 */
public class ChatUI extends SandesHomeActivity
        implements AuthPromptHelper.AuthCallback, Animation.AnimationListener{

    /**
     * Static, so this one value is shared by every ChatUI instance and stays alive after an
     * activity is destroyed.
     */
    public static JSONArray cachedJsonArray = null;
    public static int unreadCount = 0;
    /**
     * A mutable static. getDefaultPageSize returns whatever value it holds at call time, not a
     * fixed 50.
     */
    public static int MESSAGE_LOAD_LIMIT = 50;
    public LinearLayout bottomBarLayout;
    public TextView footerText;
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
    public BiometricPrompt.new_ promptInfo;
    public BiometricPrompt biometricPrompt;
    public CardView previewCard;
    public LinearLayoutManager chatLayoutManager;
    public RecyclerView messageList;
    public com.google.android.material.bottomsheet.do_ galleryBottomSheetDialog;
    public RichLinkView richLinkView;
    public ChatType chatType;
    public RecyclerViewAdapter chatAdapter;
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
    public List<ChatClass> selectedMessages;
    public LinearLayout headerLayout;
    public TextView headerView;
    public String groupName;
    public Dialog downloadDialog;
    public BroadcastReceiver broadcastReceiver;
    public View sendButton;
    public Animation fadeOutAnimation;
    public ImageView contactInfoIcon;
    public TextView contactNameText;
    public GimContact secondaryContact;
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
    public TextView emailButton = null;
    public boolean isMedia = false;
    public Boolean isMuted = Boolean.FALSE;
    public int authType = 1;
    public boolean isBold = false;
    public boolean colorText = false;
    public boolean isItalic = false;
    public Map<String, GimContact> contactsByJid = new HashMap<>();
    public long lastMessageTime = -1L;
    public boolean actionModeActive = false;
    public int longCount = 0;
    public boolean isReplying = false;
    public boolean isAnonymous = false;
    public boolean hasDescription = false;
    public String audioFilePath = null;
    public int playbackPosition = 0;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the activity.
     */
    public Handler timerHandler = new Handler();
    public boolean isActive = false;
    /**
     * Each run forwards to updatePlaybackProgress through runRefreshTask. The field is kept so the
     * same Runnable object can be posted and later removed from a handler.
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
    public boolean isSending = false;
    public boolean isFavorite = false;
    public boolean highlightMode = false;
    public boolean hasPendingMedia = false;
    public boolean priority = false;
    public String fontColor = "#000000";
    public String defaultMediaDescription = "";
    public int bottomMargin = 0;

    /**
     * Kind of conversation the screen is showing, held in chatType.
     */
    public enum ChatType {
        GROUP, LIST, ONE_TO_ONE, BROADCAST

    }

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

    /**
     * Forwards both boolean flags to upsertMessage unchanged and in the same order.
     */
    public static void updateChatClass(ChatUI instance, ChatClass mkdir, boolean shouldStart, boolean isPreciptiation) {
        instance.upsertMessage(mkdir, shouldStart, isPreciptiation);
    }

    public static String getUserJid(ChatUI instance) {
        return instance.userJid;
    }

    /**
     * Calls resetRecordingView.
     */
    public static void resetElapsed(ChatUI instance) {
        instance.resetRecordingView();
    }

    /**
     * Forwards to the two-argument sendMessage and returns its long result. Nothing here looks up
     * a timestamp.
     */
    public static long lookupTimestamp(ChatUI instance, String jid, String resource) {
        return instance.sendMessage(jid, resource);
    }

    /**
     * Calls clearSelection. No recording task is stopped here.
     */
    public static void stopRecordingTask(ChatUI instance) {
        instance.clearSelection();
    }

    public static MultiSelectToggleGroup getShareTypeGroup(ChatUI instance) {
        return instance.tagGroup;
    }

    public static RecyclerViewAdapter getChatAdapter(ChatUI instance) {
        return instance.chatAdapter;
    }

    /**
     * Passes the id and position to the two-argument markMessagesRead. triggerDismiss calls the
     * no-argument overload instead.
     */
    public static void addMessageAt(ChatUI adapter, String messageId, int position) {
        adapter.markMessagesRead(messageId, position);
    }

    public static boolean checkAllRecentMessagesSent(ChatUI instance) {
        return instance.allRecentMessagesSent();
    }

    public static LinearLayoutManager getChatLayoutManager(ChatUI instance) {
        return instance.chatLayoutManager;
    }

    /**
     * Hides the keyboard for the given activity. Nothing is attached.
     */
    public static void attachActivity(ChatUI ChatUI, Activity ProdUpdate) {
        ChatUI.hideKeyboard(ProdUpdate);
    }

    /**
     * Returns attachmentButton.
     */
    public static View getOverlayView(ChatUI ChatUI) {
        return ChatUI.attachmentButton;
    }

    public static void handleNotice(ChatUI ChatUI,String ConId) {
        ChatUI. scrollToMessage(ConId);
    }

    public static void applyTransparentStatusBar(Activity activity) {
        // Status bar and navigation bar colours can only be set from API 21 onward. On older
        // devices this method leaves the window unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);


            // Without this flag the window does not draw the system bar backgrounds, and the two
            // colour calls below have no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // With a transparent status bar, the gradient set as the window background shows
            // through behind it.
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

    /**
     * Returns audioFilePath, not any chat identifier.
     */
    public static String getCurrentChatId(ChatUI instance) {
        return instance.audioFilePath;
    }

    /**
     * Returns the result of replaceRecalledMessage for the given jid.
     */
    public static boolean isKnownJid(ChatUI instance, String jid) {
        return instance.replaceRecalledMessage(jid);
    }

    public static ImageView getAvatarImage(ChatUI instance) {
        return instance.avatarImage;
    }

    public static void triggerSync(ChatUI instance) {
        instance.openContactDetail();
    }

    public static void triggerCleanup(ChatUI instance) {
        instance.saveChatSession();
    }

    public static EditText getMessageInput(ChatUI instance) {
        return instance.messageInput;
    }

    /**
     * Writes playbackPosition and returns the value just assigned. The name suggests a selection
     * count, but that is not what it sets.
     */
    public static int setSelectedCount(ChatUI instance, int count) {
        return instance.playbackPosition = count;
    }

    public static void triggerReload(ChatUI instance) {
        instance.applyTextStyle();
    }

    public static void triggerUpdate(ChatUI instance) {
        instance.releasePlayer();
    }

    public static TextView getActionText(ChatUI instance) {
        return instance.actionText;
    }

    /**
     * Assigns defaultMediaDescription and returns the same string. Passing null stores null.
     */
    public static String setDraftText(ChatUI instance, String text) {
        return instance.defaultMediaDescription = text;
    }

    /**
     * Uses the three-argument sendMessage overload. That is a different call from the one in
     * lookupTimestamp.
     */
    public static void sendMessageAt(ChatUI chatui,String Chatid, String Reciver,long date) {
        chatui. sendMessage(Chatid,Reciver,date);
    }

    /**
     * Reads the flag that setActive writes. No other code in this file changes it.
     */
    public static boolean isActive(ChatUI instance) {
        return instance.isActive;
    }

    public static void openChat(ChatUI instance, String jid) {
        instance.showPresenceStatus(jid);
    }

    /**
     * The flag goes straight to clearChat. No mute state is stored here, and isMuted is not
     * touched.
     */
    public static void applyMuteState(ChatUI instance, boolean mute) {
        instance.clearChat(mute);
    }

    /**
     * Stores the flag on the instance and returns it, so a caller can assign and test in one
     * expression.
     */
    public static boolean setActive(ChatUI instance, boolean active) {
        return instance.isActive = active;
    }

    public static boolean canDisplayPreview(ChatUI chatui) {
        return chatui.hasMediaSelected();
    }

    /**
     * Returns contactJid, not a presence or status value.
     */
    public static String getStatus(ChatUI chatui) {
        return chatui.contactJid;
    }

    public static void triggerRefreshView(ChatUI instance) {
        instance.deleteChat();
    }

    public static void triggerDismiss(ChatUI instance) {
        instance.markMessagesRead();
    }

    public static void triggerCollapse(ChatUI instance) {
        instance.restoreTypedMessage();
    }

    public static ProgressBar getLoadingBar(ChatUI instance) {
        return instance.loadingBar;
    }

    public static void triggerFlash(ChatUI instance, View view) {
        instance.flashBackground(view);
    }

    /**
     * Calls showRecordButton. No scrolling happens here.
     */
    public static void triggerScroll(ChatUI instance) {
        instance.showRecordButton();
    }

    public static void runRefreshTask(ChatUI instance) {
        instance.updatePlaybackProgress();
    }

    /**
     * Calls adjustMessageListMargin. Playback is not stopped here.
     */
    public static void triggerPlaybackStop(ChatUI instance) {
        instance.adjustMessageListMargin();
    }

    /**
     * Returns sendButton, not the activity's content view.
     */
    public static View getContentView(ChatUI instance) {
        return instance.sendButton;
    }

    public static void handleUserUpdate(ChatUI instance, String jid) {
        instance.sendToRecipients(jid);
    }

    /**
     * Each trigger helper forwards to a method unrelated to its name. Here the call is
     * stopRecording, and triggerClose starts recording.
     */
    public static void triggerBind(ChatUI instance) {
        instance.stopRecording();
    }

    public static void triggerLoad(ChatUI instance) {
        instance.playAudio();
    }

    public static void triggerClose(ChatUI instance) {
        instance.startRecording();
    }

    /**
     * Returns messages as a raw List, so callers get no element type checking. The instance list
     * itself is handed out, not a copy made here.
     */
    public static List getPendingMessages(ChatUI instance) {
        return instance.messages;
    }

    /**
     * Returns selectedMessages, not the full message list.
     */
    public static List getChatMessages(ChatUI instance) {
        return instance.selectedMessages;
    }

    /**
     * Sets actionModeActive, not a refresh flag, and returns the value just stored.
     */
    public static boolean setRefreshing(ChatUI instance, boolean refreshing) {
        return instance.actionModeActive = refreshing;
    }
}
