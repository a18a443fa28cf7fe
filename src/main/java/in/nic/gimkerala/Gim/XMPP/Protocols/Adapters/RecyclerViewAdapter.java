/*
 * Turns a list of ChatClass messages into RecyclerView rows for a chat screen, choosing each row's
 * holder and layout from the message's stored type string. getItemViewType matches that string
 * against the MessageType names. onCreateViewHolder then inflates the holder for the resulting id,
 * and onBindViewHolder first sets the views every row shares (date header, author line, tags,
 * delivery icon, bubble background) before running the branch for the holder's class. File rows
 * read the app-wide transferStatus and downloadCancelFlags maps, keyed by stanza id, and start
 * DownloadTask or UploadTask jobs from their buttons. Inline audio uses one MediaPlayer, one
 * progress Runnable and the playingIndex field for all rows, and a scroll listener asks
 * LoadMoreListener for more rows once, until clearLoadMoreTriggered re-arms it.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.core.AppLogger;
import app.core.ContactManager;
import app.core.MessageViewHolder;
import app.core.OtherReceivedHolder;
import app.core.OtherSentHolder;
import app.core.SelectableAdapter;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;
import in.nic.gimkerala.Activities.AddContactActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.URLMetaData;
import java.lang.reflect.Method;
import java.util.Locale;
import app.core.AudioCaptionHolder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.BaseRequestOptions;
import app.core.BlurTransform;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.ChatViewHolder;
import app.core.ContactMessageHolder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.DownloadTask;
import app.core.ErrorReceivedHolder;
import app.core.FileOpener;
import com.google.gson.Gson;
import app.core.GimojiReceivedHolder;
import app.core.GimojiSentHolder;
import app.core.ImageCaptionHolder;
import app.core.ImageMessageHolder;
import com.bumptech.glide.request.RequestOptions;
import app.core.InfoCallHolder;
import app.core.LinkClickListener;
import app.core.LinkPreviewMessageHolder;
import app.core.LinkTextMessageHolder;
import app.core.LoadingViewHolder;
import app.core.MessageTypeHelper;
import app.core.OwnerMessageViewHolder;
import app.core.RecallSentHolder;
import app.core.ReplyMessageHolder;
import app.core.SentContactMessageHolder;
import app.core.SentVideoMessageHolder;
import app.core.TextLinker;
import app.core.UploadTask;
import app.core.UserSession;
import app.core.VideoMessageHolder;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import app.core.RecallReceivedHolder;
import app.core.LifecycleListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed on MessageViewHolder so that every row, whatever its layout, exposes the header, author,
 * tag, acknowledgement, date and background views that onBindViewHolder fills before it branches
 * on the concrete holder class.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    public Boolean selectedFlag;

    /**
     * Reassigned during binds and play taps to the audio message handled last. Because all rows
     * share it, each play tap rebuilds it from its own message's attachment path before checking
     * that the file exists and passing it to playAudioFile.
     */
    public File audioFile ;

    /**
     * Maps the part of a JID before '@' to its contact. An entry may hold null after a lookup that
     * found nothing, and containsKey still reports it, so a user with no contact is looked up in
     * the database only once per adapter.
     */
    public Map<String, GimContact> contactCache ;

    /**
     * Held by reference exactly as the caller passed it, so later changes to that list appear
     * after a notify call. getItemViewType, onBindViewHolder and the count methods all index it
     * directly by adapter position.
     */
    public List<ChatClass> messages;

    public SelectableAdapter selectableAdapter;
    /**
     * Queried only on a cache miss in resolveName or resolveDesignation, with the full JID.
     */
    public ContactManager contactResolver;
    /**
     * While true, link taps, file and thumbnail taps and download taps in bound rows return at
     * once without opening or starting anything.
     */
    public boolean selectionMode;
    /**
     * Refreshed from the layout manager on every scroll event, just before the load-more test
     * reads it.
     */
    public int lastVisiblePosition;
    /**
     * Set to the list size on each scroll event. It is separate from getItemCount(), which reads
     * the list directly each time.
     */
    public int itemCount;
    public LoadMoreListener loadMoreListener;
    /**
     * Margin, in rows, used by the load-more test; the constructor sets it to 25.
     */
    public int loadMoreThreshold;
    /**
     * Set once onLoadMore has been requested. The scroll listener requests nothing more until
     * clearLoadMoreTriggered resets it.
     */
    public boolean loadMoreTriggered;
    /**
     * The received-audio row whose play button was pressed last. Starting another received clip
     * resets it to idle, and resetPlaybackHolder also restores its play icon when a sent row is
     * reset.
     */
    public OtherReceivedHolder audioHolder;
    /**
     * The sent-audio row whose play button was pressed last. Starting another sent clip and
     * releasePlayer both return it to idle.
     */
    public OtherSentHolder lastSentAudioHolder;
    public Context context;
    /**
     * The single player behind every inline audio row. It is null until a clip opens and again
     * after releasePlayer, so listeners check it before seeking, pausing or starting.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * created the adapter; that thread must have a looper.
     */
    public Handler progressHandler;
    /**
     * The progress loop most recently posted. It is kept so that a pause or a finished clip can
     * remove it with removeCallbacks.
     */
    public Runnable progressRunnable;

    /**
     * Implemented by the host to fetch more messages when the scroll test in the constructor
     * fires.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * The RecyclerView must already have its layout manager when this runs, or no load-more
     * listener is attached. contactsList may be null or empty, in which case the cache starts
     * empty.
     */
    public RecyclerViewAdapter(Context context, List<ChatClass> list, RecyclerView recyclerView,
                               Map<String, GimContact> contactsList) {
        this.selectionMode = false;
        this.progressHandler = new Handler();
        this.audioFile = null;
        this.loadMoreThreshold = 25;
        this.contactCache = null;
        this.contactResolver = null;
        this.selectedFlag = Boolean.valueOf(false);
        this.messages = list;
        this.context = context;
        // With any layout manager that is not a LinearLayoutManager, the list gets no scroll
        // listener and onLoadMore is never requested.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int i, int i2) {
                    super.onScrolled(recyclerView, i, i2);
                    // Reads the size of the list passed to the constructor, which is the same
                    // object the messages field holds.
                    setItemCount(RecyclerViewAdapter.this, list.size());
                    setLastVisiblePosition(RecyclerViewAdapter.this, linearLayoutManager.findLastVisibleItemPosition());
                    // Worked example with threshold 25: with 100 items and last visible row 60, 60
                    // + 25 = 85 <= 100, so it fires; with last visible row 90, 115 > 100, so it
                    // does not. A list shorter than 25 items fires on any scroll. Either way it
                    // fires only while the trigger flag is clear.
                    if (!isLoadMoreTriggered(RecyclerViewAdapter.this) && (itemCount < loadMoreThreshold || lastVisiblePosition + loadMoreThreshold <= itemCount)) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }

                       // Set even when no listener is registered, so that trigger is spent until
                       // clearLoadMoreTriggered is called.
                       setLoadMoreTriggered(RecyclerViewAdapter.this, true);
                    }
                }
            });
        }
        // Created here, after the scroll hook is attached, replacing the null given to the field
        // above.
        contactResolver = new ContactManager(context);
        contactCache = new HashMap<>();

        // Keys are cut at the first '@', so "user1@host/res" is stored as "user1", the same key
        // resolveName and resolveDesignation use. An entry whose key throws is logged and skipped,
        // and the remaining entries still load.
        if(contactsList!=null && contactsList.size()>0){
            for (Map.Entry<String, GimContact> entry : contactsList.entrySet()) {
                try {
                    contactCache.put(entry.getKey().split("@")[0], entry.getValue());
                } catch (Exception e) {
                    AppLogger.error(e.getMessage(), e);
                }
            }
        }
    }

    // Static accessors to the adapter's state, used from its listeners and holders.
    public static int setLastVisiblePosition(RecyclerViewAdapter adapter, int lastVisiblePosition) {
        // Returns the value it stores so that a call can sit inside an expression; setItemCount
        // and setLoadMoreTriggered follow the same pattern.
        adapter.lastVisiblePosition = lastVisiblePosition;

        return lastVisiblePosition;
    }


    public static boolean isLoadMoreTriggered(RecyclerViewAdapter adapter) {
        return adapter.loadMoreTriggered;
    }


    public static int getItemCount(RecyclerViewAdapter adapter) {
        return adapter.itemCount;
    }


    /**
     * releasePlayer calls release on mediaPlayer without a null test, so call this only while a
     * player exists. updateProgress tests for that before releasing.
     */
    public static void callReleasePlayer(RecyclerViewAdapter adapter) {
        adapter.releasePlayer();
    }

    public static LoadMoreListener getLoadMoreListener(RecyclerViewAdapter adapter) {
        return adapter.loadMoreListener;
    }

    public static int setItemCount(RecyclerViewAdapter adapter, int itemCount) {
        adapter.itemCount = itemCount;

        return itemCount;
    }

    public static int getLastVisiblePosition(RecyclerViewAdapter adapter) {
        return adapter.lastVisiblePosition;
    }

    public static boolean isSelectionMode(RecyclerViewAdapter adapter) {
        return adapter.selectionMode;
    }

    public static boolean setLoadMoreTriggered(RecyclerViewAdapter adapter, boolean triggered) {
        adapter.loadMoreTriggered = triggered;

        return triggered;
    }

    /**
     * Creates and starts a new player without releasing the current one. The play-button handlers
     * release the old player before they reach this call.
     */
    public static void callPlayAudioFile(RecyclerViewAdapter adapter, File file) {
        adapter.playAudioFile(file);
    }

    public static int getLoadMoreThreshold(RecyclerViewAdapter adapter) {
        return adapter.loadMoreThreshold;
    }

    /**
     * Replaces any earlier listener. Passing null leaves the scroll test setting the trigger flag
     * without requesting anything.
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public int playingAudioIndex;
    /**
     * Does nothing when mediaPlayer is null, for example when a clip could not be opened.
     */
    public void updatePlayerState(MessageViewHolder holder) {
        Runnable r;
        // Called after each play-button tap, once the player has been started, paused or replaced.
        // A null player means no clip could be opened, so the row is left as it is.
        if (this.mediaPlayer == null) {
            return;
        }
        // Received and sent audio rows have the same controls behind different holder classes, so
        // the two branches repeat the same steps.
        if(holder instanceof OtherReceivedHolder){
            // isPlaying is read after the tap has changed the player, so true means this tap
            // started or resumed playback and the progress loop must begin.
            if (this.mediaPlayer.isPlaying()) {
                final OtherReceivedHolder holder2 = (OtherReceivedHolder) holder;
                holder2.getPlayButton().setImageResource(R.drawable.ic_pause_button);
                // Duration and position are in milliseconds, so the seek bar runs in milliseconds
                // too. That lets the seek listeners pass progress straight to seekTo.
                holder2.getSeekBar().setMax(this.mediaPlayer.getDuration());
                r = new Runnable() {
                    public void run() {
                        // Reads the field on every tick because releasePlayer sets it to null. The
                        // next tick then takes the branch below and stops posting.
                        MediaPlayer player = mediaPlayer;
                        if (player != null) {
                            int currentPosition = player.getCurrentPosition();
                            holder2.getSeekBar().setMax(mediaPlayer.getDuration());
                            // Reposts itself before updating the views. This gives a loop of
                            // roughly 100 ms that lasts until removeCallbacks runs or the player
                            // is gone.
                            progressHandler.postDelayed(progressRunnable, 100);
                            // Formats whole minutes and leftover seconds. At 75,000 ms, toMinutes
                            // gives 1 and toSeconds gives 75; subtracting 60 for the whole minute
                            // leaves 15, so the text reads "01:15".
                            holder2.getDurationText().setText(String.format("%02d:%02d", new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)))}));
                            holder2.getSeekBar().setProgress(mediaPlayer.getCurrentPosition());
                            holder2.getSeekBar().setEnabled(true);
                            return;
                        }
                        // Reached once the player has been released. Nothing is reposted, so the
                        // loop ends and the row goes back to its play icon.
                        holder2.getPlayButton().setImageResource(R.drawable.ic_play_button);
                    }
                };
                // Stored before the first run so that postDelayed inside run posts this same
                // Runnable, and so that a pause or updateProgress can remove it.
                this.progressRunnable = r;
                // Runs the first tick at once instead of waiting 100 ms, so the time and seek bar
                // update as soon as playback starts.
                r.run();

            }else{
                ((OtherReceivedHolder) holder).getPlayButton().setImageResource(R.drawable.ic_play_button);
                // Paused or stopped: removes the pending tick, so the seek bar and time stay where
                // they were.
                this.progressHandler.removeCallbacks(this.progressRunnable);
            }
        } else if(holder instanceof OtherSentHolder ){

            if (this.mediaPlayer.isPlaying()) {
                final OtherSentHolder holder2 = (OtherSentHolder) holder;
                holder2.getPlayButton().setImageResource(R.drawable.ic_pause_button);
                holder2.getSeekBar().setMax(this.mediaPlayer.getDuration());

                r = new Runnable() {
                    public void run() {
                        MediaPlayer player = mediaPlayer;
                        if (player != null) {
                            int currentPosition = player.getCurrentPosition();
                            holder2.getSeekBar().setMax(mediaPlayer.getDuration());
                            progressHandler.postDelayed(progressRunnable, 100);
                            // Uses the position read at the start of the tick, where the received
                            // branch asks the player again. The two values differ by at most the
                            // time one tick takes.
                            holder2.getSeekBar().setProgress(currentPosition);
                            holder2.getDurationText().setText(String.format("%02d:%02d", new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)))}));
                            holder2.getSeekBar().setEnabled(true);
                            return;
                        }
                        holder2.getPlayButton().setImageResource(R.drawable.ic_play_button);
                    }
                };
                this.progressRunnable = r;
                r.run();

            }else{
                ((OtherSentHolder) holder).getPlayButton().setImageResource(R.drawable.ic_play_button);
                this.progressHandler.removeCallbacks(this.progressRunnable);
            }
        }

    }
    /**
     * Adapter position of the row that owns mediaPlayer; releasePlayer sets it to -1. It starts at
     * 0, but the toggle test also requires a non-null player, so a first tap on row 0 still opens
     * a new clip.
     */
    public int playingIndex;
    public int lastVisibleItem;
    public int totalItemCount;

    /**
     * Sets the values of the message at the given position into the row's views.
     */
    @Override
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
        if (holder instanceof MessageViewHolder) {
            // A null message at this position leaves the holder as it was last bound.
            if (messages != null && messages.get(position) != null) {

                final ChatClass chat = messages.get(position);

                // Parses the raw message text once per bind. Its file info, thumbnail, reply,
                // link-metadata and file-key fields feed the branches below and the click
                // listeners that capture it.
                final MessageWrapper wrapper = new MessageWrapper(chat.getMessage());

                boolean isHeader = false;
                boolean isDateChange = false;

                // Header rules, traced for rows A (day 1, user1), B (day 1, user1), C (day 1,
                // user2) and D (day 2, user2): A gets header and date, B gets neither, C gets a
                // header from the author change, and D gets both from the date change.
                if (position != 0) {
                    ChatClass chatPrevious = messages.get(position - 1);

                    isHeader = !chat.getAuthorUserName().equals(chatPrevious.getAuthorUserName());
                    if (!chat.getDateOnly().equals(chatPrevious.getDateOnly())) {
                        isDateChange = true;
                    }
                } else {
                    isHeader = true;
                    isDateChange = true;
                }

                // A new day always starts a new author block, even when the same person wrote both
                // messages.
                if (isDateChange) {
                    isHeader = true;
                }

                // Set on every bind because holders are recycled between positions and would
                // otherwise keep the previous row's header.
                View headerLayout = holder.getHeaderLayout();
                if (isDateChange) {
                    headerLayout.setVisibility(View.VISIBLE);
                    holder.getDateView().setText(chat.getDateOnly());
                } else {
                    headerLayout.setVisibility(View.GONE);
                }

                // The author area appears only at the start of a block, or on list messages, and
                // only in conference chats, for messages not written from the signed-in JID. A
                // null author JID counts as someone else.
                if (isHeader || wrapper.isListMessage()) {
                    if (chat.getChatWithJid() != null &&
                            chat.getChatWithJid().contains("@conference.") && (chat.getAuthorJid() == null ||
                            !chat.getAuthorJid().equalsIgnoreCase(UserSession.getJid()))) {
                        holder.getAuthorArea().setVisibility(View.VISIBLE);
                    } else {
                        holder.getAuthorArea().setVisibility(View.GONE);
                    }
                } else {
                    holder.getAuthorArea().setVisibility(View.GONE);
                }

                // All three tag badges are hidden first so that a recycled row never keeps tags
                // from its previous message.
                holder.getTagInfoView().setVisibility(View.GONE);
                holder.getTagConsultView().setVisibility(View.GONE);
                holder.getTagDraftView().setVisibility(View.GONE);
                if (chat.getMessageTags() != null && !chat.getMessageTags().isEmpty()) {
                    // Tags are comma-separated codes: "I", "C" and "D" each turn on one badge, and
                    // any other value, including " I" with a space, is skipped. For example, "I,D"
                    // shows the info and draft badges.
                    String[] arrTags = chat.getMessageTags().split(",");
                    for (String tag : arrTags) {
                        View tagView = null;
                        if (tag.equals("I")) {
                            tagView = holder.getTagInfoView();
                        } else if (tag.equals("C")) {
                            tagView = holder.getTagConsultView();
                        } else if (tag.equals("D")) {
                            tagView = holder.getTagDraftView();
                        } else {
                            continue;
                        }

                        tagView.setVisibility(View.VISIBLE);
                    }
                }


                // List messages use only the sender acknowledgement. The "E" test runs after the
                // "Y" test, so a value containing both letters ends on the undelivered icon.
                if (chat.isList()) {
                    if (chat.getSent_ackYN() != null && chat.getSent_ackYN().toUpperCase(Locale.ENGLISH).contains("Y")) {
                        holder.getAckIcon().setImageResource(R.drawable.ic_message_delivered);

                    }
                    if (chat.getSent_ackYN() != null && chat.getSent_ackYN().toUpperCase(Locale.ENGLISH).contains("E")) {
                        holder.getAckIcon().setImageResource(R.drawable.ic_message_undelivered);
                    }
                } else {
                    // The last matching check decides the icon. For example, sent "Y", receiver
                    // ack "Y" and read "Y" ends on the read icon; a sent value of "N" with no
                    // receiver flags ends on undelivered. With no flags set, the icon keeps its
                    // previous image.
                    if (chat.getSent_ackYN() != null && chat.getSent_ackYN().toUpperCase(Locale.ENGLISH).contains("Y")) {
                        holder.getAckIcon().setImageResource(R.drawable.ic_message_delivered);

                    }
                    if ((chat.getSent_ackYN() != null && chat.getSent_ackYN().toUpperCase(Locale.ENGLISH).contains("E")) || (chat.getSent_ackYN() != null && chat.getSent_ackYN().toUpperCase(Locale.ENGLISH).contains("N"))) {
                        holder.getAckIcon().setImageResource(R.drawable.ic_message_undelivered);
                    }
                    if (chat.getReceiver_ackYN() != null && chat.getReceiver_ackYN().toUpperCase(Locale.ENGLISH).contains("Y")) {
                        holder.getAckIcon().setImageResource(R.drawable.ic_message_received);
                    }
                    if (chat.getReceiver_readYN() != null && chat.getReceiver_readYN().toUpperCase(Locale.ENGLISH).contains("Y")) {
                        holder.getAckIcon().setImageResource(R.drawable.ic_message_read);
                    }
                }

                // Received messages hide the icon whatever was chosen above; only the user's own
                // sent messages show it.
                if (chat.isSent()) {
                    holder.getAckIcon().setVisibility(View.VISIBLE);
                } else {
                    holder.getAckIcon().setVisibility(View.GONE);
                }


                String name = "";
                String designation = "";


                // Compared in lower case, so "User1" and "user1" both count as the signed-in user.
                boolean authorIsUser = chat.getAuthorUserName().toLowerCase().equals(UserSession.getUserName().toLowerCase());


                // The user's own messages show "You" with an empty designation, with no contact
                // lookup.
                if (authorIsUser) {
                    name = "You";
                } else {
                    // Both lookups go through contactCache, so the designation call is answered
                    // from the entry the name call may just have loaded.
                    name = resolveName(chat.getAuthorJid());
                    designation = resolveDesignation(chat.getAuthorJid());

                }

                holder.getAuthorNameView().setText(name);
                holder.getDesignationView().setText(designation);

                // Forwarded messages show the forward label. On API 21 and above the label also
                // gets the forward icon at its start.
                boolean isForward = wrapper.getResponseType() == MessageWrapper.WrapperType.FORWARD ? true : false;
                if (isForward) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        holder.getForwardLabel().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forward, 0, 0, 0);
                    }


                    holder.getForwardLabel().setVisibility(View.VISIBLE);
                    holder.getForwardLabel().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean inChat = context instanceof ChatUI;
                        }
                    });
                } else {
                    holder.getForwardLabel().setVisibility(View.GONE);
                }

                // Holders without an action button skip this. Where there is one, a tap asks the
                // hosting ChatUI to show its forward-or-reply popup for this message; other hosts
                // ignore the tap.
                if (holder.getActionButton() != null) {

                    holder.getActionButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (context instanceof ChatUI) {
                                ((ChatUI) context).showForwardOrReplyPopup(chat);
                            }
                        }
                    });

                }

                // Shows the preformatted date-time string stored on the message, with no
                // reformatting here.
                String formattedDate = chat.getDatetime_str();

                holder.getDatetimeView().setText(formattedDate);

                // Only the exact value "Y" shows the broadcast icon; the star icon below follows
                // the same rule.
                if (chat.getBroadcastYND().equals("Y")) {

                    holder.getBroadcastIcon().setVisibility(View.VISIBLE);
                } else {
                    holder.getBroadcastIcon().setVisibility(View.GONE);
                }

                if (chat.getStarYN().equals("Y")) {

                    holder.getStarIcon().setVisibility(View.VISIBLE);
                } else {
                    holder.getStarIcon().setVisibility(View.GONE);
                }

                // List messages get a white bubble inside a framed row, and their author line is
                // rebuilt from the list author fields, replacing the name set above.
                if (wrapper.isListMessage()) {
                    holder.getMessageContainer().setBackgroundResource(R.color.white);
                    holder.getRootLayout().setBackgroundResource(R.drawable.border_top_bottom_e);
                    holder.getAuthorArea().setBackgroundResource(R.drawable.author_list);

                    // For example, author "A", designation "Officer" and office "Office 1" give
                    // "from A (Officer, Office 1)".
                    String authorDetail = "from " + wrapper.getListAuthor() + " (" + wrapper.getListAuthorDesignation() + ", " + wrapper.getListOffice() + ")";
                    String author = "";
                    // When the list author's email matches the signed-in user's, ignoring case,
                    // the detail is replaced by "by You".
                    if (wrapper.getListAuthorEmail().toLowerCase().equals(UserSession.getEmail().toLowerCase())) {
                        author = "List message  " + "by You";
                    } else {
                        author = "List message  " + authorDetail;
                    }


                    // Filled through the group_message_author string resource with an empty second
                    // argument, then parsed as HTML with newlines turned into <br> so they are not
                    // lost.
                    String msgComplete = String.format(GIMApplication.getAppContext().getString(R.string.group_message_author),
                            author, "");

                    // Html.fromHtml with a flags argument exists only from API 24, so older
                    // devices use the single-argument form. Every HTML step below uses the same
                    // split.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        holder.getAuthorNameView().setText(Html.fromHtml(msgComplete.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    } else {

                        holder.getAuthorNameView().setText(Html.fromHtml(msgComplete.replace("\n", "<br>")));
                    }

                } else {

                    BaseRequestOptions<RequestOptions> requestOptions = new RequestOptions();
                    requestOptions.placeholder(R.drawable.blues);
                    requestOptions.error(R.drawable.blues);

                    // Sent messages get the right-hand bubble and received ones the left-hand
                    // bubble. Info, error, call and gimoji types are excluded, and their container
                    // background is left untouched.
                    if (chat.isSent()) {

                        // The tests use contains on the stored type string, so any string that
                        // includes one of these names is excluded.
                        if (!chat.getMessageType().contains(MessageType.INFO_SUCCESS.toString()) && !chat.getMessageType().contains(MessageType.INFO_GROUP_ACTIVITY.toString()) &&
                                !chat.getMessageType().contains(MessageType.ERROR_RECEIVED.toString()) &&
                                !chat.getMessageType().contains(MessageType.INFO_CALL_ACTIVITY.toString()) &&
                                !chat.getMessageType().contains(MessageType.SERVER_ERROR.toString()) &&
                                !chat.getMessageType().contains(MessageType.GIMOJI_SENT.toString()) && !chat.getMessageType().contains(MessageType.GIMOJI_RECEIVED.toString())) {
                            holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_right_new);
                        }

                        // The row background is reset to white here. The selection check at the
                        // end of this method sets it again, so selection always decides the final
                        // colour.
                        holder.getRootLayout().setBackgroundResource(R.color.white);
                        holder.getAuthorArea().setBackgroundResource(R.drawable.author_list);
                    } else {
                        if (!chat.getMessageType().contains(MessageType.INFO_SUCCESS.toString()) && !chat.getMessageType().contains(MessageType.INFO_GROUP_ACTIVITY.toString()) &&
                                !chat.getMessageType().contains(MessageType.ERROR_RECEIVED.toString()) && !chat.getMessageType().contains(MessageType.INFO_CALL_ACTIVITY.toString()) &&
                                !chat.getMessageType().contains(MessageType.SERVER_ERROR.toString()) &&
                                !chat.getMessageType().contains(MessageType.GIMOJI_SENT.toString()) && !chat.getMessageType().contains(MessageType.GIMOJI_RECEIVED.toString())) {
                            holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_left_new);
                        }
                        holder.getRootLayout().setBackgroundResource(R.color.white);
                    }
                }


                // onCreateViewHolder builds this holder for INFO_SUCCESS and INFO_GROUP_ACTIVITY
                // rows. They show only the date header and the message body; author and time are
                // hidden.
                if (holder instanceof OwnerMessageViewHolder) {

                    if (isDateChange) {
                        holder.getHeaderLayout().setVisibility(View.VISIBLE);
                    } else {
                        holder.getHeaderLayout().setVisibility(View.GONE);
                    }
                    holder.getAuthorArea().setVisibility(View.GONE);
                    holder.getDatetimeView().setVisibility(View.GONE);

                    // A null message is shown as empty text instead of failing in replace.
                    String msgComplete = wrapper.getMessage();
                    if (msgComplete == null) {
                        msgComplete = "";
                    }

                    // Newlines become <br> before parsing, since HTML parsing would otherwise
                    // collapse them into spaces.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        ((OwnerMessageViewHolder) holder).getContentView().setText(Html.fromHtml(msgComplete.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    } else {

                        ((OwnerMessageViewHolder) holder).getContentView().setText(Html.fromHtml(msgComplete.replace("\n", "<br>")));
                    }

                    ((OwnerMessageViewHolder) holder).getActionButton().setVisibility(View.GONE);

                } else if (holder instanceof InfoCallHolder) {

                    // The call-activity holder fills its own views through bind, which receives
                    // this adapter and the message.
                    if (isDateChange) {
                        holder.getHeaderLayout().setVisibility(View.VISIBLE);
                    } else {
                        holder.getHeaderLayout().setVisibility(View.GONE);
                    }
                    holder.bind(this, chat);

                } else if (holder instanceof ErrorReceivedHolder) {

                    // Error rows show their text as HTML with no action button and no delivery
                    // icon.
                    String msgComplete = wrapper.getMessage();
                    if (msgComplete == null) {
                        msgComplete = "";
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        ((ErrorReceivedHolder) holder).getContentView().setText(Html.fromHtml(msgComplete.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        ((ErrorReceivedHolder) holder).getContentView().setText(Html.fromHtml(msgComplete.replace("\n", "<br>")));
                    }

                    ((ErrorReceivedHolder) holder).getActionButton().setVisibility(View.GONE);
                    ((ErrorReceivedHolder) holder).getAckIcon().setVisibility(View.GONE);

                } else if (holder instanceof LinkTextMessageHolder) {

                    // onCreateViewHolder builds this holder for SERVER_ERROR rows. The text is
                    // shown as HTML, and the author area and action button are hidden.
                    String msgComplete = wrapper.getMessage();
                    if (msgComplete == null) {
                        msgComplete = "";
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ((LinkTextMessageHolder) holder).getContentView().setText(Html.fromHtml(msgComplete.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        ((LinkTextMessageHolder) holder).getContentView().setText(Html.fromHtml(msgComplete.replace("\n", "<br>")));
                    }

                    holder.getAuthorArea().setVisibility(View.GONE);
                    ((LinkTextMessageHolder) holder).getActionButton().setVisibility(View.GONE);

                } else if (holder instanceof LinkPreviewMessageHolder) {

                    // onCreateViewHolder builds this holder for TEXT_RECEIVED rows: body text with
                    // clickable links, an optional link-preview card and an optional quoted reply.
                    final LinkPreviewMessageHolder linkHolder = (LinkPreviewMessageHolder) holder;

                    String msgComplete = wrapper.getMessage();
                    if (msgComplete == null) {
                        msgComplete = "";
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        linkHolder.getPreviewTitle().setText(Html.fromHtml(msgComplete.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        linkHolder.getPreviewTitle().setText(Html.fromHtml(msgComplete.replace("\n", "<br>")));
                    }

                    // The holder prepares its own link views before the link handling below is
                    // attached.
                    linkHolder.setupLinkViews(linkHolder);

                    // Hidden before the metadata test so that a recycled row never shows the
                    // previous message's preview.
                    linkHolder.getLinkPreview().setVisibility(View.GONE);

                    // Makes every kind of link in the body clickable. The listener opens the URL
                    // with ACTION_VIEW; returning true in selection mode consumes the tap without
                    // opening anything.
                    TextLinker linker = TextLinker.linkify2(Linkify.ALL, linkHolder.getPreviewTitle());
                    linker.setOnLinkClickListener(new TextLinker.OnLinkClickListener() {


                        @Override
                        public boolean onLinkClick(TextView view, String url) {
                            if (isSelectionMode(RecyclerViewAdapter.this)) {
                                return true;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(intent);
                            return true;
                        }
                    });


                    if (wrapper.getLinkMetadata() != null && !wrapper.getLinkMetadata().isEmpty()) {
                        // The metadata is Base64 text without line wrapping that decodes to JSON,
                        // which Gson maps onto URLMetaData for the preview card. The bytes are
                        // turned into text with the platform default charset.
                        String linkMetaDataJson = new String(Base64.decode(wrapper.getLinkMetadata(), Base64.NO_WRAP));
                        final URLMetaData urlMetaData = new Gson().fromJson(linkMetaDataJson, URLMetaData.class);
                        // Turns off the card's own click handling so that the listener below,
                        // which respects selection mode, is the one that acts.
                        linkHolder.getLinkPreview().setDefaultClickListener(false);

                        linkHolder.getLinkPreview().setClickListener(new LinkClickListener() {
                            @Override
                            public void onLinkClick(View view, URLMetaData data) {
                                if (isSelectionMode(RecyclerViewAdapter.this)) {
                                    return;
                                }

                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getUrl()));
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    // If no activity can open the URL, the error is logged instead
                                    // of crashing the list.
                                    AppLogger.logError(e.getMessage(), e);
                                }
                            }
                        });

                        linkHolder.getLinkPreview().setLinkFromMeta(urlMetaData);

                        linkHolder.getLinkPreview().setVisibility(View.VISIBLE);
                    }


                    // Non-reply messages hide the action button. For replies it is shown only when
                    // the wrapper carries the original message.
                    if (wrapper.getResponseType() != MessageWrapper.WrapperType.REPLY) {
                        linkHolder.getActionButton().setVisibility(View.GONE);
                    } else if (wrapper.isHasOriginalMessage()) {
                        linkHolder.getActionButton().setVisibility(View.VISIBLE);
                        linkHolder.getActionButton().setVisibility(View.VISIBLE);
                        String orginaMessage = wrapper.getOriginalMessage();

                        // Download links are shortened to their last path segment, so
                        // ".../v1/api/download/x/report.pdf" is quoted as "report.pdf".
                        if (orginaMessage.contains("/v1/api/download/")) {

                            String[] arrTexts = orginaMessage.split("/");
                            orginaMessage = arrTexts[arrTexts.length - 1];
                        }
                        // For media originals the quote shows a word for the kind, taken from the
                        // prefix of the parsed type name. Text keeps the original string, and any
                        // other kind becomes "File".
                        if (wrapper.getOriginalMessageContentType() == MessageWrapper.ContentType.MEDIA) {
                            String typeStr = MessageTypeHelper.parse(wrapper.getOriginalMessage(), true).toString();
                            if (typeStr.startsWith("IMAGE")) {
                                orginaMessage = "Image";
                            } else if (typeStr.startsWith("VIDEO")) {
                                orginaMessage = "Video";
                            } else if (typeStr.startsWith("AUDIO")) {
                                orginaMessage = "Audio";
                            } else if (typeStr.startsWith("GIMOJI")) {
                                orginaMessage = "GIMOJI";
                            } else if (typeStr.startsWith("VCF")) {
                                orginaMessage = "Contact";
                            } else if (!typeStr.startsWith("TEXT")) {
                                orginaMessage = "File";
                            }
                        }


                        // The quote heading uses the wrapper's author name (plus designation when
                        // present). Otherwise a JID is resolved through contactCache, falling back
                        // to the part before '@' when no name is found.
                        String title = wrapper.getOriginalMessageAuthor();

                        if (wrapper.getAuthorName() != null && !wrapper.getAuthorName().isEmpty()) {
                            title = wrapper.getAuthorName();

                            if (wrapper.getAuthorDesignation() != null && !wrapper.getAuthorDesignation().isEmpty()) {
                                title += ", " + wrapper.getAuthorDesignation();
                            }
                        } else if (title != null && title.contains("@")) {
                            String resolvedName = resolveName(title);
                            if (resolvedName != null && !resolvedName.isEmpty()) {
                                title = resolvedName + "," + resolveDesignation(title);
                            } else {
                                title = title.split("@")[0];
                            }
                        }

                        // Originals whose author starts with this list-bot prefix are headed "List
                        // Message" instead.
                        if (title != null && title.startsWith("lbot-nic.in")) {
                            title = "List Message";
                        }
                        // Heading and quoted text are joined into one HTML string, the quote in
                        // small type on a second line.
                        String replyHtml = title + "<br/><small>" + orginaMessage + "</small>";

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            linkHolder.getReplyTitle().setText(Html.fromHtml(replyHtml.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            linkHolder.getReplyTitle().setText(Html.fromHtml(replyHtml.replace("\n", "<br>")));
                        }


                        // The preview thumbnail is touched only when the wrapper has a content
                        // type; otherwise it keeps its current visibility.
                        if (wrapper.isHasOriginalMessageContentType()) {
                            if (wrapper.getOriginalMessageContentType() == MessageWrapper.ContentType.MEDIA) {
                                String typeStr = MessageTypeHelper.parse(wrapper.getOriginalMessage(), true).toString();
                                if (typeStr.startsWith("IMAGE")) {

                                    if (wrapper.isHasOriginalMessageMetaData()) {

                                        linkHolder.getPreviewImage().setVisibility(View.VISIBLE);
                                        // Image originals carry their thumbnail as Base64 bytes in
                                        // the metadata, and these bytes are loaded straight into
                                        // the preview.
                                        Glide.with(GIMApplication.getAppContext())
                                                .load(Base64.decode(wrapper.getOriginalMessageMetaData(), Base64.DEFAULT))
                                                .into(linkHolder.getPreviewImage());
                                    }
                                } else if (typeStr.startsWith("GIMOJI")) {


                                    // Gimoji originals show only the picture: the metadata is read
                                    // as a URI and the title text is cleared.
                                    linkHolder.getPreviewImage().setVisibility(View.VISIBLE);
                                    linkHolder.getReplyTitle().setText("");
                                    try {


                                        Glide.with(GIMApplication.getAppContext())
                                                .load(Uri.parse(wrapper.getOriginalMessageMetaData()))
                                                .into(linkHolder.getPreviewImage());
                                    } catch (Exception e) {
                                        AppLogger.logError(e.getMessage(), e);
                                    }

                                } else {
                                    linkHolder.getPreviewImage().setVisibility(View.GONE);
                                }
                            } else {
                                linkHolder.getPreviewImage().setVisibility(View.GONE);
                            }
                        }
                    }

                } else if (holder instanceof ReplyMessageHolder) {

                    // onCreateViewHolder builds this holder for TEXT_SENT rows. The steps match
                    // the received text branch above, except for how the action button is handled
                    // for replies.
                    final ReplyMessageHolder replyHolder = (ReplyMessageHolder) holder;

                    String msgComplete = wrapper.getMessage();
                    if (msgComplete == null) {
                        msgComplete = "";
                    }

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        replyHolder.getPreviewTitle().setText(Html.fromHtml(msgComplete.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        replyHolder.getPreviewTitle().setText(Html.fromHtml(msgComplete.replace("\n", "<br>")));
                    }

                    replyHolder.setupLinkViews(replyHolder);

                    TextLinker linker = TextLinker.linkify2(Linkify.ALL, replyHolder.getPreviewTitle());
                    linker.setOnLinkClickListener(new TextLinker.OnLinkClickListener() {
                        @Override
                        public boolean onLinkClick(TextView view, String url) {
                            if (isSelectionMode(RecyclerViewAdapter.this)) {
                                return true;
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(intent);
                            return true;
                        }
                    });

                    // Hidden before the metadata test, as in the received text branch, so no stale
                    // preview survives recycling.
                    replyHolder.getLinkPreview().setVisibility(View.GONE);

                    if (wrapper.getLinkMetadata() != null && !wrapper.getLinkMetadata().isEmpty()) {
                        String linkMetaDataJson = new String(Base64.decode(wrapper.getLinkMetadata(), Base64.NO_WRAP));

                        final URLMetaData urlMetaData = new Gson().fromJson(linkMetaDataJson, URLMetaData.class);
                        replyHolder.getLinkPreview().setDefaultClickListener(false);
                        replyHolder.getLinkPreview().setClickListener(new LinkClickListener() {
                            @Override
                            public void onLinkClick(View view, URLMetaData data) {
                                if (isSelectionMode(RecyclerViewAdapter.this)) {
                                    return;
                                }
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getUrl()));
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    AppLogger.logError(e.getMessage(), e);
                                }
                            }
                        });
                        replyHolder.getLinkPreview().setLinkFromMeta(urlMetaData);

                        replyHolder.getLinkPreview().setVisibility(View.VISIBLE);
                    }
                    // Unlike the received branch, a reply shows the action button even when the
                    // original message is missing.
                    if (wrapper.getResponseType() == MessageWrapper.WrapperType.REPLY) {
                        replyHolder.getActionButton().setVisibility(View.VISIBLE);

                        if (wrapper.isHasOriginalMessage()) {
                            replyHolder.getActionButton().setVisibility(View.VISIBLE);

                            String orginaMessage = wrapper.getOriginalMessage();

                            // Same shortening as the received branch: only the last path segment
                            // of a download link is quoted.
                            if (orginaMessage.contains("/v1/api/download/")) {

                                String[] arrTexts = orginaMessage.split("/");
                                orginaMessage = arrTexts[arrTexts.length - 1];
                            }

                            if (wrapper.getOriginalMessageContentType() == MessageWrapper.ContentType.MEDIA) {
                                String typeStr = MessageTypeHelper.parse(wrapper.getOriginalMessage(), true).toString();
                                if (typeStr.startsWith("IMAGE")) {
                                    orginaMessage = "Image";
                                } else if (typeStr.startsWith("VIDEO")) {
                                    orginaMessage = "Video";
                                } else if (typeStr.startsWith("AUDIO")) {
                                    orginaMessage = "Audio";
                                } else if (typeStr.startsWith("GIMOJI")) {
                                    orginaMessage = "GIMOJI";
                                } else if (typeStr.startsWith("VCF")) {
                                    orginaMessage = "Contact";
                                } else if (!typeStr.startsWith("TEXT")) {
                                    orginaMessage = "File ";
                                }

                            }
                            // The heading follows the same order as the received branch: wrapper
                            // author name, then resolved JID, then the bare user part.
                            String title = wrapper.getOriginalMessageAuthor();
                            if (wrapper.getAuthorName() != null && !wrapper.getAuthorName().isEmpty()) {
                                title = wrapper.getAuthorName();

                                if (wrapper.getAuthorDesignation() != null && !wrapper.getAuthorDesignation().isEmpty()) {
                                    title += ", " + wrapper.getAuthorDesignation();
                                }
                            } else if (title != null && title.contains("@")) {
                                String resolvedName = resolveName(title);
                                if (resolvedName != null && !resolvedName.isEmpty()) {
                                    title = resolvedName + "," + resolveDesignation(title);
                                } else {
                                    title = title.split("@")[0];
                                }
                            }


                            if (title != null && title.startsWith("lbot-nic.in")) {
                                title = "List Message";
                            }
                            String msgComplete1 = title + "<br/><small>" + orginaMessage + "</small>";

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                replyHolder.getReplyTitle().setText(Html.fromHtml(msgComplete1.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                replyHolder.getReplyTitle().setText(Html.fromHtml(msgComplete1.replace("\n", "<br>")));
                            }


                            // Thumbnail rules match the received branch: Base64 bytes for images,
                            // a URI for gimoji, and hidden for any other kind.
                            if (wrapper.isHasOriginalMessageContentType()) {
                                if (wrapper.getOriginalMessageContentType() == MessageWrapper.ContentType.MEDIA) {
                                    String typeStr = MessageTypeHelper.parse(wrapper.getOriginalMessage(), true).toString();
                                    if (typeStr.startsWith("IMAGE")) {

                                        if (wrapper.isHasOriginalMessageMetaData()) {

                                            replyHolder.getPreviewImage().setVisibility(View.VISIBLE);
                                            Glide.with(GIMApplication.getAppContext())
                                                    .load(Base64.decode(wrapper.getOriginalMessageMetaData(), Base64.DEFAULT))
                                                    .into(replyHolder.getPreviewImage());
                                        }
                                    } else if (typeStr.startsWith("GIMOJI")) {

                                        replyHolder.getPreviewImage().setVisibility(View.VISIBLE);
                                        replyHolder.getReplyTitle().setText("");
                                        try {

                                            Glide.with(GIMApplication.getAppContext())
                                                    .load(Uri.parse(wrapper.getOriginalMessageMetaData()))
                                                    .into(replyHolder.getPreviewImage());
                                        } catch (Exception e) {
                                            AppLogger.logError(e.getMessage(), e);
                                        }
                                    } else {
                                        replyHolder.getPreviewImage().setVisibility(View.GONE);
                                    }
                                } else {
                                    replyHolder.getPreviewImage().setVisibility(View.GONE);
                                }
                            }
                        }


                    } else {
                        replyHolder.getActionButton().setVisibility(View.GONE);
                    }

                } else if (holder instanceof ChatViewHolder) {

                    // onCreateViewHolder builds this holder for IMAGE_RECEIVED rows: preview
                    // image, size and remarks, and download controls driven by the stored and
                    // in-memory transfer state.
                    final ChatViewHolder imageHolder = (ChatViewHolder) holder;
                    imageHolder.getProgressBar();

                    // File info holds lines separated by '\n'. Only the first line is used, shown
                    // as the size, so "2 MB\nmore" shows "2 MB".
                    if (wrapper.getFileInfo() != null && !wrapper.getFileInfo().trim().isEmpty()) {
                        imageHolder.getFileInfoLayout().setVisibility(View.VISIBLE);
                        String[] parts = wrapper.getFileInfo().split("\n");

                        imageHolder.getSizeText().setText(parts[0]);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            imageHolder.getRemarksText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            imageHolder.getRemarksText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>")));
                        }

                        // The remarks view is kept only when the description has non-blank text.
                        if (wrapper.getMediaDescription().trim().isEmpty()) {
                            imageHolder.getRemarksText().setVisibility(View.GONE);
                        } else {
                            imageHolder.getRemarksText().setVisibility(View.VISIBLE);
                        }

                    } else {
                        imageHolder.getFileInfoLayout().setVisibility(View.GONE);
                    }


                    // A null path means no local copy is recorded yet. A recorded path whose file
                    // is missing is handled in the branch below.
                    final String filePath = chat.getAttachmentPath();

                    boolean fileUnavailable;
                    if (filePath != null) {

                        // Missing file: a download in progress loads the remote copy directly.
                        // Otherwise the message's Base64 thumbnail is shown blurred, or a blurred
                        // placeholder when there is no thumbnail.
                        if (!new File(filePath).exists()) {
                            if (chat.getFiledownloadStatusString() != null) {
                                if (chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {

                                    BaseRequestOptions<RequestOptions> downloadOptions = new RequestOptions();
                                    downloadOptions.placeholder(R.drawable.ph);
                                    downloadOptions.error(R.drawable.ph);

                                    // Loaded with a centre crop, 12 px rounded corners and a
                                    // 300x300 target, the same treatment local images get below.
                                    Glide.with(GIMApplication.getAppContext())
                                            .load(chat.getAttachmentPathRemote())
                                            .transform(new CenterCrop(), new RoundedCorners(12))
                                            .override(300, 300)
                                            .into(imageHolder.getPreviewImage());

                                } else if (wrapper.getThumbNail() == null || wrapper.getThumbNail().isEmpty()) {
                                    imageHolder.getPreviewImage().setImageResource(R.drawable.blured);
                                } else {
                                    // Thumbnails are Base64 without line wrapping. The blur
                                    // transform is applied on top of the crop and the rounding.
                                    Glide.with(context).load(Base64.decode(wrapper.getThumbNail(), Base64.NO_WRAP))
                                            .placeholder(R.drawable.blured)
                                            .transform(new CenterCrop(), new RoundedCorners(12))
                                            .override(300, 300)
                                            .apply(RequestOptions.bitmapTransform(new BlurTransform(2, 2)))
                                            .into(imageHolder.getPreviewImage());
                                }
                            } else if (wrapper.getThumbNail() == null || wrapper.getThumbNail().isEmpty()) {
                                imageHolder.getPreviewImage().setImageResource(R.drawable.blured);
                            } else {
                                Glide.with(context).load(Base64.decode(wrapper.getThumbNail(), Base64.NO_WRAP))
                                        .placeholder(R.drawable.blured)
                                        .transform(new CenterCrop(), new RoundedCorners(12))
                                        .override(300, 300)
                                        .apply(RequestOptions.bitmapTransform(new BlurTransform(2, 2)))
                                        .into(imageHolder.getPreviewImage());
                            }
                            // Marks the row so that the status check below offers a retry even
                            // when the stored status alone would not.
                            fileUnavailable = true;
                        } else {

                            // File present: it is loaded from a file URI and opens on tap.
                            Uri uri = Uri.fromFile(new File(filePath));
                            if (uri != null) {

                                BaseRequestOptions<RequestOptions> localOptions = new RequestOptions();
                                localOptions.placeholder(R.drawable.ph);
                                localOptions.error(R.drawable.ph);

                                Glide.with(GIMApplication.getAppContext())
                                        .load(uri)
                                        .transform(new CenterCrop(), new RoundedCorners(12))
                                        .override(300, 300)
                                        .into(imageHolder.getPreviewImage());
                            }

                            // Long-press on the preview image is turned off.
                            imageHolder.getPreviewImage().setLongClickable(false);


                            imageHolder.getPreviewImage().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (isSelectionMode(RecyclerViewAdapter.this)) {
                                        return;
                                    }

                                    // Checked again at tap time because the file can be removed
                                    // after the row was bound.
                                    if (new File(filePath).exists()) {
                                        // Allow handing a file:// URI to the viewer on API 24+.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            try {
                                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                                m.invoke(null);
                                            } catch (Exception e) {
                                                AppLogger.logError(e.getMessage(), e);
                                            }
                                        }

                                        FileOpener.openMessageFile(context, chat);
                                    } else {

                                        // Tapping a file that has disappeared shows a short toast
                                        // instead of opening anything.
                                        Toast.makeText(GIMApplication.getAppContext(), "The file not exists! ", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            fileUnavailable = false;
                        }


                    } else {
                        // No path at all shows the blurred placeholder but does not count as
                        // unavailable, so retry then depends on the stored status alone.
                        imageHolder.getPreviewImage().setImageResource(R.drawable.blured);
                        fileUnavailable = false;
                    }


                    // Controls start hidden and are shown only for the statuses tested next; the
                    // transferStatus check further down can override this.
                    imageHolder.getFileControls().setVisibility(View.GONE);

                    // DOWNLOADING shows the controls without retry. A failed, not-downloaded or
                    // "N" status, or a missing file, shows retry and hides the progress bar.
                    if (chat.getFiledownloadStatusString() != null) {
                        if (chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {
                            imageHolder.getFileControls().setVisibility(View.VISIBLE);
                            imageHolder.getRetryView().setVisibility(View.GONE);
                            imageHolder.getFileIcon().setVisibility(View.GONE);
                        } else if (chat.getFiledownloadStatus().equals(ChatClass.UploadDownloadStatus.DOWNLOAD_FAILED.toString()) ||
                                chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOAD_NOT.toString()) || chat.getFiledownloadStatusString().equals("N") ||
                                fileUnavailable) {
                            imageHolder.getFileControls().setVisibility(View.VISIBLE);
                            imageHolder.getRetryView().setVisibility(View.VISIBLE);
                            imageHolder.getFileIcon().setVisibility(View.GONE);
                            imageHolder.getProgressBar().setVisibility(View.GONE);
                        }
                    }

                    // Retry starts a download. It clears any cancel flag for this stanza, swaps
                    // the retry view for the progress bar, and builds a transfer request from the
                    // message.
                    imageHolder.getRetryView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Only an existing flag is reset to false; a stanza that was never
                                // cancelled gets no entry.
                                if (GIMApplication.downloadCancelFlags != null && GIMApplication.downloadCancelFlags.containsKey(chat.getStanzaId())) {
                                    GIMApplication.downloadCancelFlags.put(chat.getStanzaId(), Boolean.FALSE);
                                }
                                v.setVisibility(View.GONE);

                                imageHolder.getProgressBar().setVisibility(View.VISIBLE);

                                GIMXMPPFileTransferObject utility = new GIMXMPPFileTransferObject();
                                // The request takes the file name from the raw message text and
                                // the remote path from the wrapper's message, with no root path.
                                utility.setFileName(chat.getMessage());

                                utility.setStanzaId(chat.getStanzaId());

                                utility.setRemotePath(wrapper.getMessage());

                                utility.setRootPath(null);

                                utility.setRemarks(wrapper.getFileInfo());


                                // Group messages are marked GROUP_CHAT with the group JID. List
                                // messages are flagged separately, and the chat JID is set for
                                // every message.
                                if (chat.isGroup()) {
                                    utility.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                                    utility.setGroupjid(chat.getGroup());
                                    utility.setGroupMessages(true);
                                } else {
                                    utility.setGroupMessages(false);
                                }


                                if (chat.isList()) {
                                    utility.setListMessages(true);
                                }

                                utility.setJid(chat.getChatWithJid());

                                // Copies the wrapper's wrapped message and its file signature,
                                // name, content type, key, HMAC, HMAC key, hash and IV unchanged
                                // into the request.
                                utility.setMessageWrapper(wrapper.getWrappedMessageToSend());

                                utility.setFileSignature(wrapper.getFileSignature());

                                utility.setFileName_E2EE(wrapper.getFileName());
                                utility.setFileActContentType(wrapper.getFileActContentType());
                                utility.setFileKey(wrapper.getFileKey());
                                utility.setFileHMAC(wrapper.getFileHMAC());
                                utility.setFileHMACKey(wrapper.getFileHMACKey());
                                utility.setFileHash(wrapper.getFileHash());

                                utility.setInitialVec(wrapper.getInitialVec());

                                // The request reaches DownloadTask as Gson JSON, so the field
                                // names of GIMXMPPFileTransferObject are what both sides agree on.
                                String requestJson = new Gson().toJson(utility);

                                // The task receives this row's progress bar. The status is then
                                // recorded as DOWNLOADING so that a later bind shows the spinner.
                                new DownloadTask(GIMApplication.getAppContext(), imageHolder.getProgressBar()).execute(requestJson, "N");
                                GIMApplication.transferStatus.put(chat.getStanzaId(), "DOWNLOADING");

                            } catch (Exception e) {
                                AppLogger.logError(e.getMessage(), e);
                            }

                        }
                    });
                    // Tapping the progress bar cancels: retry comes back, the status becomes
                    // DOWNLOAD_FAILED and the cancel flag for this stanza is set to true.
                    imageHolder.getProgressBar().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageHolder.getFileControls().setVisibility(View.VISIBLE);
                            imageHolder.getRetryView().setVisibility(View.VISIBLE);
                            imageHolder.getFileIcon().setVisibility(View.GONE);
                            imageHolder.getProgressBar().setVisibility(View.GONE);

                            GIMApplication.transferStatus.put(chat.getStanzaId(), "DOWNLOAD_FAILED");
                            try {
                                // Any failure while setting the cancel flag is swallowed; the
                                // status and views have already been updated by then.
                                GIMApplication.downloadCancelFlags.put(chat.getStanzaId(), Boolean.TRUE);

                                if (imageHolder.getProgressBar().isIndeterminate()) {
                                    imageHolder.getProgressBar().setIndeterminate(false);
                                }
                            } catch (Exception e) {
                            }

                        }
                    });


                    // The in-memory transferStatus entry is checked last, so it overrides the
                    // stored status for transfers started or ended in this run. For example,
                    // stored "N" with transferStatus "DOWNLOADING" shows the spinner and no retry.
                    if (GIMApplication.transferStatus != null && GIMApplication.transferStatus.containsKey(chat.getStanzaId())) {

                        if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("DOWNLOAD_SUCCESS")) {
                            imageHolder.getFileControls().setVisibility(View.GONE);
                            imageHolder.getRetryView().setVisibility(View.GONE);

                            imageHolder.getProgressBar().setVisibility(View.GONE);

                        } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("DOWNLOAD_FAILED")) {
                            imageHolder.getFileControls().setVisibility(View.VISIBLE);
                            imageHolder.getRetryView().setVisibility(View.VISIBLE);

                            imageHolder.getProgressBar().setVisibility(View.GONE);
                            // An ended download leaves the bar determinate so that it stops
                            // spinning.
                            imageHolder.getProgressBar().setIndeterminate(false);
                        } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("DOWNLOADING")) {
                            imageHolder.getFileControls().setVisibility(View.VISIBLE);
                            imageHolder.getRetryView().setVisibility(View.GONE);
                            imageHolder.getProgressBar().setVisibility(View.VISIBLE);
                            imageHolder.getProgressBar().setIndeterminate(true);
                        }
                    }

                } else if (holder instanceof ImageMessageHolder) {

                    // onCreateViewHolder builds this holder for IMAGE_SENT rows. Its controls
                    // track uploads, or a download in the case tested at the retry listener.
                    final ImageMessageHolder sentImageHolder = (ImageMessageHolder) holder;

                    if (wrapper.getFileInfo() != null && !wrapper.getFileInfo().trim().isEmpty()) {
                        sentImageHolder.getFileControlsView().setVisibility(View.VISIBLE);
                        String[] parts = wrapper.getFileInfo().split("\n");
                        sentImageHolder.getSizeText().setText(parts[0]);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            sentImageHolder.getRemarksText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            sentImageHolder.getRemarksText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>")));
                        }

                        if (wrapper.getMediaDescription().trim().isEmpty()) {
                            sentImageHolder.getRemarksText().setVisibility(View.GONE);
                        } else {
                            sentImageHolder.getRemarksText().setVisibility(View.VISIBLE);
                        }
                    } else {
                        sentImageHolder.getFileControlsView().setVisibility(View.GONE);
                    }

                    final String filePath = chat.getAttachmentPath();

                    boolean fileUnavailable;
                    // A missing file shows the blurred placeholder but is not counted as
                    // unavailable here; only a null path on a sent message is.
                    if (filePath != null) {

                        filePath.substring(filePath.lastIndexOf('/') + 1);

                        if (!new File(filePath).exists()) {
                            sentImageHolder.getPreviewImage().setImageResource(R.drawable.blured);
                        } else {

                            Uri uri = Uri.fromFile(new File(filePath));
                            if (uri != null) {

                                BaseRequestOptions<RequestOptions> localOptions = new RequestOptions();
                                localOptions.placeholder(R.drawable.ph);
                                localOptions.error(R.drawable.ph);

                                Glide.with(GIMApplication.getAppContext())
                                        .load(uri)
                                        .transform(new CenterCrop(), new RoundedCorners(12))
                                        .override(300, 300)
                                        .into(sentImageHolder.getPreviewImage());
                            }


                            sentImageHolder.getPreviewImage().setLongClickable(false);
                            sentImageHolder.getPreviewImage().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (isSelectionMode(RecyclerViewAdapter.this)) {
                                        return;
                                    }
                                    if (new File(filePath).exists()) {

                                        // Allow handing a file:// URI to the viewer on API 24+.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            try {
                                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                                m.invoke(null);
                                            } catch (Exception e) {
                                                AppLogger.logError(e.getMessage(), e);
                                            }
                                        }

                                        FileOpener.openMessageFile(context, chat);

                                    } else {

                                        Toast.makeText(GIMApplication.getAppContext(), "The file not exists! ", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        fileUnavailable = false;

                    } else {
                        // A sent message with no local path is counted unavailable so that its row
                        // offers retry.
                        if (chat.isSent()) {
                            fileUnavailable = true;
                        } else {
                            fileUnavailable = false;
                        }
                    }


                    // Hidden first; only the cases below show it.
                    sentImageHolder.getFileControls().setVisibility(View.GONE);

                    // The retry listener and the in-memory status check below are set only when
                    // there is a stored upload status or the file is unavailable.
                    if (chat.getFileuploadStatusString() != null || fileUnavailable) {
                        // The constant is the receiver of equals, so a null status simply fails
                        // each test instead of throwing.
                        if (ChatClass.UploadDownloadStatus.UPLOADING.toString().equals(chat.getFileuploadStatusString())) {
                            sentImageHolder.getFileControls().setVisibility(View.VISIBLE);
                            sentImageHolder.getRetryView().setVisibility(View.GONE);
                            sentImageHolder.getProgressBar().setVisibility(View.VISIBLE);

                        } else if (ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString().equals(chat.getFileuploadStatusString()) ||
                                ChatClass.UploadDownloadStatus.UPLOAD_NOT.toString().equals(chat.getFileuploadStatusString()) || "N".equals(chat.getFileuploadStatusString()) || fileUnavailable) {
                            sentImageHolder.getFileControls().setVisibility(View.VISIBLE);
                            sentImageHolder.getRetryView().setVisibility(View.VISIBLE);
                            sentImageHolder.getProgressText().setVisibility(View.GONE);
                            sentImageHolder.getProgressBar().setVisibility(View.GONE);
                        }


                        // Retry either uploads the local file or, for a group message whose
                        // boomerang flag is "Y", downloads the remote copy instead.
                        sentImageHolder.getRetryView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    boolean isRequestForLocalPath = false;

                                    if (chat.isGroup() && chat.getBoomerangYN() != null && chat.getBoomerangYN().equals("Y")) {
                                        isRequestForLocalPath = true;
                                    }


                                    v.setVisibility(View.GONE);

                                    sentImageHolder.getProgressBar().setVisibility(View.VISIBLE);

                                    if (isRequestForLocalPath) {
                                        // Only the download path relabels the progress text.
                                        sentImageHolder.getProgressText().setText("DOWNLOADING..");
                                    }

                                    // The name and both paths start as the local attachment path;
                                    // the download case swaps the remote path for the wrapper's
                                    // message below.
                                    GIMXMPPFileTransferObject utility = new GIMXMPPFileTransferObject();
                                    utility.setFileName(chat.getAttachmentPath());
                                    utility.setStanzaId(chat.getStanzaId());
                                    // Set here and then set again by the group-or-direct branch
                                    // below, which decides the final value.
                                    utility.setGroupMessages(chat.isGroup() || chat.isList());
                                    utility.setRemotePath(chat.getAttachmentPath());
                                    utility.setRootPath(chat.getAttachmentPath());

                                    utility.setRemarks(wrapper.getMediaDescription());

                                    // Group and list messages go to the group JID as GROUP_CHAT;
                                    // direct messages carry the chat JID instead.
                                    if (chat.isGroup() || chat.isList()) {
                                        utility.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                                        utility.setGroupjid(chat.getGroup());
                                        utility.setGroupMessages(true);
                                    } else {
                                        utility.setGroupMessages(false);
                                        utility.setJid(chat.getChatWithJid());
                                    }

                                    if (chat.isList()) {
                                        utility.setListMessages(true);
                                    }

                                    if (isRequestForLocalPath) {

                                        utility.setRemotePath(wrapper.getMessage());

                                        utility.setMessageWrapper(wrapper.getWrappedMessageToSend());

                                    }


                                    utility.setFileSignature(wrapper.getFileSignature());

                                    utility.setFileName_E2EE(wrapper.getFileName());
                                    utility.setFileActContentType(wrapper.getFileActContentType());
                                    utility.setFileKey(wrapper.getFileKey());
                                    utility.setFileHMAC(wrapper.getFileHMAC());
                                    utility.setFileHMACKey(wrapper.getFileHMACKey());
                                    utility.setFileHash(wrapper.getFileHash());

                                    utility.setInitialVec(wrapper.getInitialVec());

                                    // Download sends the same kind of JSON request as a received
                                    // image. Upload uses the raw message text as the wrapper and
                                    // sends through UploadTask over the current XMPP connection.
                                    if (isRequestForLocalPath) {
                                        String requestJson = new Gson().toJson(utility);
                                        new DownloadTask(GIMApplication.getAppContext(), sentImageHolder.getProgressBar()).execute(requestJson, "N");

                                    } else {
                                        new MessageWrapper(chat.getMessage());
                                        utility.setMessageWrapper(chat.getMessage());

                                        String requestJson = new Gson().toJson(utility);

                                        new UploadTask(GIMXMPPConnection.getInstance(context).getXmppConnection(), context, null, null, sentImageHolder.getProgressBar()).execute(requestJson);
                                        // Only uploads record a status here; the download path
                                        // leaves transferStatus unchanged.
                                        GIMApplication.transferStatus.put(chat.getStanzaId(), "UPLOADING");
                                    }
                                } catch (Exception e) {
                                    AppLogger.logError(e.getMessage(), e);
                                }

                            }
                        });


                        // In-memory upload state overrides the stored status; UPLOAD_NOT is shown
                        // like UPLOADING, with a spinning bar.
                        if (GIMApplication.transferStatus != null && GIMApplication.transferStatus.containsKey(chat.getStanzaId())) {

                            if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOAD_SUCCESS")) {
                                sentImageHolder.getFileControls().setVisibility(View.GONE);
                                sentImageHolder.getRetryView().setVisibility(View.GONE);

                                sentImageHolder.getProgressBar().setVisibility(View.GONE);
                            } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOAD_FAILED")) {
                                sentImageHolder.getFileControls().setVisibility(View.VISIBLE);
                                sentImageHolder.getRetryView().setVisibility(View.VISIBLE);

                                sentImageHolder.getProgressBar().setVisibility(View.GONE);
                                sentImageHolder.getProgressBar().setIndeterminate(false);
                            } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOADING") || GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOAD_NOT")) {
                                sentImageHolder.getFileControls().setVisibility(View.VISIBLE);

                                sentImageHolder.getRetryView().setVisibility(View.GONE);

                                sentImageHolder.getProgressBar().setVisibility(View.VISIBLE);
                                sentImageHolder.getProgressBar().setIndeterminate(true);

                            }

                        }
                    }

                } else if (holder instanceof OtherSentHolder) {

                    // onCreateViewHolder builds this holder for the AUDIO, OFFICE, OFFICE_WORD,
                    // OFFICE_EXCEL, OFFICE_PPT and OTHER sent types. Audio files become an inline
                    // player; other files get an icon and name.
                    final OtherSentHolder sentHolder = (OtherSentHolder) holder;

                    sentHolder.getFileNameText().setVisibility(View.VISIBLE);

                    // The caption is shown only for a non-blank description.
                    if (wrapper.getMediaDescription() != null && !wrapper.getMediaDescription().trim().isEmpty()) {
                        sentHolder.getCaptionLayout().setVisibility(View.VISIBLE);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

                            sentHolder.getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            sentHolder.getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>")));
                        }

                    } else {
                        sentHolder.getCaptionLayout().setVisibility(View.GONE);
                    }
                    // Forces the right-hand bubble here, whatever the shared step above decided.
                    holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_right_new);

                    final String filePath = chat.getAttachmentPath();

                    boolean fileUnavailable;
                    if (filePath != null) {
                        // Text after the last '/', so "/files/report.pdf" gives "report.pdf"; with
                        // no '/' the whole path is kept.
                        final String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);

                        File file = new File(filePath);
                        // Missing file: a warning icon and its name, with no click handler set in
                        // this bind.
                        if (!file.exists()) {

                            sentHolder.getFileIcon().setImageResource(R.drawable.gim_warning);
                            sentHolder.getFileNameText().setText(file.getName());
                        } else {

                            Uri.fromFile(new File(filePath));

                            // The icon comes from the lower-cased extension, tested in this order;
                            // unlisted extensions get the generic document icon.
                            if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".doc")
                                    || fileName.toLowerCase(Locale.ENGLISH).endsWith(".docx")) {
                                sentHolder.getFileIcon().setImageResource(R.drawable.gim_words);
                            } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                                sentHolder.getFileIcon().setImageResource(R.drawable.gim_pdfs);
                            } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                                sentHolder.getFileIcon().setImageResource(R.drawable.gim_excels);
                            } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".ppt") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".pptx")) {
                                sentHolder.getFileIcon().setImageResource(R.drawable.gim_powerpoints);
                            } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mkv") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".avi")
                                    || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mov") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp4")
                                    || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4v") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpeg")
                                    || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpg")) {
                                sentHolder.getFileIcon().setImageResource(R.drawable.gim_videos);
                            } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp3") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".3gp")
                                    || fileName.toLowerCase(Locale.ENGLISH).endsWith(".wav") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4a")
                                    || fileName.toLowerCase(Locale.ENGLISH).endsWith(".aac")) {

                                // Audio extensions hide the name and show the player and seek bar
                                // instead.
                                sentHolder.getFileNameText().setText("");
                                sentHolder.getFileIcon().setImageResource(R.drawable.ic_music_note);
                                sentHolder.getAudioLayout().setVisibility(View.VISIBLE);
                                sentHolder.getFileNameText().setVisibility(View.GONE);
                                sentHolder.getSeekLayout().setVisibility(View.VISIBLE);


                                if (chat.getAttachmentPath() != null) {
                                    audioFile = new File(String.valueOf(chat.getAttachmentPath()));

                                }

                                // The seek and play listeners are attached only when the file
                                // exists at bind time.
                                if (audioFile.exists()) {
                                    sentHolder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            // Only user drags seek; progress set by the loop
                                            // reports fromUser as false and is ignored.
                                            if (fromUser && mediaPlayer != null) {
                                                mediaPlayer.seekTo(progress);
                                            }
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {

                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {

                                        }
                                    });


                                    // Tapping the row that owns the player toggles pause and play.
                                    // Tapping another row resets the previous sent row, releases
                                    // the old player and starts this file.
                                    sentHolder.getPlayButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Compared by adapter position at tap time, so the
                                            // match still holds after rows shift since the bind.
                                            if (holder.getAdapterPosition() == playingIndex && mediaPlayer != null) {
                                                if (mediaPlayer.isPlaying()) {
                                                    mediaPlayer.pause();
                                                } else {
                                                    mediaPlayer.start();
                                                }
                                            } else {
                                                // Start playing a new file
                                                playingIndex = holder.getAdapterPosition();
                                                if (mediaPlayer != null) {
                                                    // Reset the previous item's player and release it
                                                    if (lastSentAudioHolder != null) {
                                                        resetPlaybackHolder(lastSentAudioHolder);
                                                    }
                                                    // Released before playAudioFile replaces the field,
                                                    // since that method creates a new player without
                                                    // releasing any old one.
                                                    mediaPlayer.release();
                                                }

                                                // Rebuilt from this row's message because other
                                                // binds may have reassigned the shared field.
                                                if (chat.getAttachmentPath() != null) {
                                                    audioFile = new File(String.valueOf(chat.getAttachmentPath()));

                                                }

                                                if (audioFile.exists()) {
                                                    callPlayAudioFile(RecyclerViewAdapter.this, audioFile);
                                                }
                                            }

                                            // Runs after the player change so that isPlaying
                                            // reflects the new state and the loop starts or stops
                                            // accordingly.
                                            updatePlayerState(sentHolder);

                                            // Remembered so that the next sent clip,
                                            // resetPlaybackHolder and releasePlayer can return
                                            // this row to idle.
                                            lastSentAudioHolder = sentHolder;
                                        }
                                    });
                                }
                            } else {
                                sentHolder.getFileIcon().setImageResource(R.drawable.gim_documents);
                            }

                            sentHolder.getFileNameText().setText(fileName);
                            holder.getRootLayout().setLongClickable(false);
                            // A row tap opens existing non-audio files through FileOpener; audio
                            // rows play only through their button.
                            holder.getRootLayout().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (isSelectionMode(RecyclerViewAdapter.this)) {
                                        return;
                                    }
                                    File file = new File(filePath);
                                    if (file.exists()) {

                                        // Allow handing a file:// URI to the viewer on API 24+.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            try {
                                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                                m.invoke(null);
                                            } catch (Exception e) {
                                                AppLogger.logError(e.getMessage(), e);
                                            }
                                        }

                                        // Audio files are played in the row instead.
                                        if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp3") && !fileName.toLowerCase(Locale.ENGLISH).endsWith(".3gp")
                                                && !fileName.toLowerCase(Locale.ENGLISH).endsWith(".wav") && !fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4a")
                                                && !fileName.toLowerCase(Locale.ENGLISH).endsWith(".aac")) {
                                            FileOpener.openLocalFile(file);
                                        }
                                    } else {

                                        Toast.makeText(GIMApplication.getAppContext(), "The file does not exist! ", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        }
                        fileUnavailable = false;
                    } else {
                        // With no path, the message text itself is shown as the file name.
                        sentHolder.getFileNameText().setText(chat.getMessage());
                        if (chat.isSent()) {
                            fileUnavailable = true;
                        } else {
                            fileUnavailable = false;
                        }
                    }

                    // Hidden first; only a stored upload status or an unavailable file brings it
                    // back.
                    sentHolder.getTransferLayout().setVisibility(View.GONE);

                    // Same gating as the sent image branch: the listener and in-memory check are
                    // set only for these rows.
                    if (chat.getFileuploadStatusString() != null || fileUnavailable) {
                        if (ChatClass.UploadDownloadStatus.UPLOADING.toString().equals(chat.getFileuploadStatusString())) {
                            sentHolder.getTransferLayout().setVisibility(View.VISIBLE);
                            sentHolder.getRetryView().setVisibility(View.GONE);
                            sentHolder.getStatusText().setVisibility(View.GONE);
                            sentHolder.getProgressBar().setVisibility(View.VISIBLE);
                        } else if (ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString().equals(chat.getFileuploadStatusString()) ||
                                ChatClass.UploadDownloadStatus.UPLOAD_NOT.toString().equals(chat.getFileuploadStatusString()) || "N".equals(chat.getFileuploadStatusString()) || fileUnavailable) {
                            sentHolder.getTransferLayout().setVisibility(View.VISIBLE);
                            sentHolder.getRetryView().setVisibility(View.VISIBLE);
                            sentHolder.getStatusText().setVisibility(View.GONE);
                            sentHolder.getProgressBar().setVisibility(View.GONE);
                        }

                        // Retry follows the sent image branch; the one difference is noted at the
                        // upload call.
                        sentHolder.getRetryView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    boolean isRequestForLocalPath = false;

                                    if (chat.isGroup() && chat.getBoomerangYN() != null && chat.getBoomerangYN().equals("Y")) {
                                        isRequestForLocalPath = true;
                                    }


                                    v.setVisibility(View.GONE);

                                    sentHolder.getProgressBar().setVisibility(View.VISIBLE);
                                    sentHolder.getStatusText().setVisibility(View.GONE);

                                    if (isRequestForLocalPath) {
                                        sentHolder.getStatusText().setText("DOWNLOADING..");
                                    }

                                    GIMXMPPFileTransferObject utility = new GIMXMPPFileTransferObject();

                                    utility.setFileName(chat.getAttachmentPath());
                                    utility.setStanzaId(chat.getStanzaId());
                                    utility.setGroupMessages(chat.isGroup() || chat.isList());

                                    utility.setRemotePath(chat.getAttachmentPath());
                                    utility.setRootPath(chat.getAttachmentPath());

                                    if (chat.isGroup() || chat.isList()) {
                                        utility.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                                        utility.setGroupjid(chat.getGroup());
                                        utility.setGroupMessages(true);
                                    } else {
                                        utility.setGroupMessages(false);
                                        utility.setJid(chat.getChatWithJid());
                                    }

                                    if (chat.isList()) {
                                        utility.setListMessages(true);
                                    }

                                    if (isRequestForLocalPath) {

                                        utility.setRemotePath(wrapper.getMessage());

                                        utility.setMessageWrapper(wrapper.getWrappedMessageToSend());

                                    }

                                    utility.setFileSignature(wrapper.getFileSignature());

                                    utility.setFileName_E2EE(wrapper.getFileName());
                                    utility.setFileActContentType(wrapper.getFileActContentType());
                                    utility.setFileKey(wrapper.getFileKey());
                                    utility.setFileHMAC(wrapper.getFileHMAC());
                                    utility.setFileHMACKey(wrapper.getFileHMACKey());
                                    utility.setFileHash(wrapper.getFileHash());

                                    utility.setInitialVec(wrapper.getInitialVec());

                                    if (isRequestForLocalPath) {
                                        String requestJson = new Gson().toJson(utility);
                                        new DownloadTask(GIMApplication.getAppContext(), sentHolder.getProgressBar()).execute(requestJson, "N");

                                    } else {
                                        // The upload sends the message re-wrapped through
                                        // MessageWrapper.getWrappedMessage, where the sent image
                                        // branch passes the raw text.
                                        utility.setMessageWrapper(new MessageWrapper(chat.getMessage()).getWrappedMessage());

                                        String requestJson = new Gson().toJson(utility);
                                        new UploadTask(GIMXMPPConnection.getInstance(context).getXmppConnection(), context, null, null, sentHolder.getProgressBar()).execute(requestJson);
                                        GIMApplication.transferStatus.put(chat.getStanzaId(), "UPLOADING");
                                    }
                                } catch (Exception e) {
                                    AppLogger.logError(e.getMessage(), e);
                                }
                            }
                        });

                        if (GIMApplication.transferStatus != null && GIMApplication.transferStatus.containsKey(chat.getStanzaId())) {

                            if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOAD_SUCCESS")) {
                                sentHolder.getTransferLayout().setVisibility(View.GONE);
                                sentHolder.getRetryView().setVisibility(View.GONE);
                                sentHolder.getProgressBar().setVisibility(View.GONE);
                            } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOAD_FAILED")) {
                                sentHolder.getTransferLayout().setVisibility(View.VISIBLE);
                                sentHolder.getRetryView().setVisibility(View.VISIBLE);
                                sentHolder.getProgressBar().setVisibility(View.GONE);
                                sentHolder.getProgressBar().setIndeterminate(false);
                            } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOADING") || GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOAD_NOT")) {
                                sentHolder.getTransferLayout().setVisibility(View.VISIBLE);
                                sentHolder.getRetryView().setVisibility(View.GONE);
                                sentHolder.getProgressBar().setVisibility(View.VISIBLE);
                                sentHolder.getProgressBar().setIndeterminate(true);
                            }
                        }
                    }

                    String messageType = chat.getMessageType();

                    if (!messageType.equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OTHER_SENT))
                            && !messageType.equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OFFICE_SENT))
                            && !messageType.equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.AUDIO_SENT))
                            && !messageType.equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.VIDEO_SENT))) {
                        messageType.equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.PDF_SENT));
                    }

                } else if (holder instanceof OtherReceivedHolder) {

                    // onCreateViewHolder builds this holder for the AUDIO, OFFICE, OFFICE_WORD,
                    // OFFICE_EXCEL, OFFICE_PPT and OTHER received types. A usable local file gives
                    // an icon or player; otherwise download controls are shown.
                    final OtherReceivedHolder receivedHolder = (OtherReceivedHolder) holder;

                    if (wrapper.getMediaDescription() != null &&
                            !wrapper.getMediaDescription().trim().isEmpty()) {

                        receivedHolder.getCaptionLayout().setVisibility(View.VISIBLE);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            receivedHolder.getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            receivedHolder.getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>")));
                        }

                    } else {
                        receivedHolder.getCaptionLayout().setVisibility(View.GONE);
                    }

                    holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_left_new);

                    // A null path becomes "", which new File treats as not existing, so the row
                    // falls into the download branch.
                    String filePath = "";
                    if (chat.getAttachmentPath() == null) {
                        filePath = "";
                    } else {
                        filePath = chat.getAttachmentPath();
                    }
                    String fileName = "";
                    if (filePath != null) {
                        fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    }

                    File f = new File(filePath);

                    boolean fileUnavailable;
                    if (f.exists() && f.length() >= 1) {  // skip empty (0 KB) downloads

                        Uri.fromFile(new File(filePath));

                        receivedHolder.getFileNameText().setVisibility(View.VISIBLE);

                        if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".doc")
                                || fileName.toLowerCase(Locale.ENGLISH).endsWith(".docx")) {
                            receivedHolder.getFileIcon().setImageResource(R.drawable.gim_words);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                            receivedHolder.getFileIcon().setImageResource(R.drawable.gim_pdfs);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                            receivedHolder.getFileIcon().setImageResource(R.drawable.gim_excels);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".ppt") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".pptx")) {
                            receivedHolder.getFileIcon().setImageResource(R.drawable.gim_powerpoints);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mkv") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".avi")
                                || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mov") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp4")
                                || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4v") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpeg")
                                || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpg")) {
                            receivedHolder.getFileIcon().setImageResource(R.drawable.gim_videos);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp3") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".3gp")
                                || fileName.toLowerCase(Locale.ENGLISH).endsWith(".wav") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4a")
                                || fileName.toLowerCase(Locale.ENGLISH).endsWith(".aac")) {

                            receivedHolder.getFileNameText().setText("");
                            receivedHolder.getFileIcon().setImageResource(R.drawable.ic_music_note);
                            receivedHolder.getAudioLayout().setVisibility(View.VISIBLE);
                            receivedHolder.getFileNameText().setVisibility(View.GONE);
                            receivedHolder.getSeekLayout().setVisibility(View.VISIBLE);
                            // Received audio bubbles also get their own rounded background.
                            receivedHolder.getAudioBubble().setBackgroundResource(R.drawable.roundedcorners_audio_received);


                            if (chat.getAttachmentPath() != null) {
                                audioFile = new File(String.valueOf(chat.getAttachmentPath()));

                            }

                            if (audioFile.exists()) {
                                receivedHolder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                        if (fromUser && mediaPlayer != null) {
                                            mediaPlayer.seekTo(progress);
                                        }
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {

                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {

                                    }
                                });

                                receivedHolder.getPlayButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Same toggle as the sent branch, but here the previous
                                        // received row (audioHolder) is the one reset.
                                        if (holder.getAdapterPosition() == playingIndex && mediaPlayer != null) {
                                            if (mediaPlayer.isPlaying()) {
                                                mediaPlayer.pause();
                                            } else {
                                                mediaPlayer.start();
                                            }
                                        } else {
                                            // Start playing a new file
                                            playingIndex = holder.getAdapterPosition();
                                            if (mediaPlayer != null) {
                                                // Reset the previous item's player and release it
                                                if (audioHolder != null) {
                                                    resetPlaybackHolder(audioHolder);
                                                }
                                                mediaPlayer.release();
                                            }

                                            if (chat.getAttachmentPath() != null) {
                                                audioFile = new File(String.valueOf(chat.getAttachmentPath()));

                                            }

                                            if (audioFile.exists()) {
                                                callPlayAudioFile(RecyclerViewAdapter.this, audioFile);
                                            }
                                        }

                                        updatePlayerState(receivedHolder);

                                        audioHolder = receivedHolder;
                                    }
                                });
                            }
                        } else {
                            receivedHolder.getFileIcon().setImageResource(R.drawable.gim_documents);
                        }
                        receivedHolder.getFileNameText().setText(fileName);

                        // Received file rows keep long-press, unlike sent ones.
                        holder.getRootLayout().setLongClickable(true);
                        // Final copies for the click listener, needed because filePath and
                        // fileName are reassigned above and so are not effectively final.
                        final String pathCopy = filePath;
                        final String nameCopy = fileName;
                        holder.getRootLayout().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isSelectionMode(RecyclerViewAdapter.this)) {
                                    return;
                                }
                                File file = new File(pathCopy);
                                if (file.exists()) {

                                    // Allow handing a file:// URI to the viewer on API 24+.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        try {
                                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                            m.invoke(null);
                                        } catch (Exception e) {
                                            AppLogger.logError(e.getMessage(), e);
                                        }
                                    }

                                    // Audio files are played in the row instead.
                                    if (!nameCopy.toLowerCase(Locale.ENGLISH).endsWith(".mp3") && !nameCopy.toLowerCase(Locale.ENGLISH).endsWith(".3gp")
                                            && !nameCopy.toLowerCase(Locale.ENGLISH).endsWith(".wav") && !nameCopy.toLowerCase(Locale.ENGLISH).endsWith(".m4a")
                                            && !nameCopy.toLowerCase(Locale.ENGLISH).endsWith(".aac")) {
                                        FileOpener.openLocalFile(file);
                                    }
                                } else {

                                    Toast.makeText(GIMApplication.getAppContext(), "The file does not exist! ", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });


                        if (!chat.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OTHER_RECEIVED))
                                && !chat.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OFFICE_RECEIVED))
                                && !chat.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.AUDIO_RECEIVED))
                                && !chat.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.VIDEO_RECEIVED))) {
                            chat.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.PDF_RECEIVED));
                        }

                        fileUnavailable = false;
                    } else {
                        // No usable file: the click handler is removed and the audio views hidden,
                        // so a recycled audio row shows a plain file line.
                        holder.getRootLayout().setOnClickListener(null);
                        receivedHolder.getFileNameText().setVisibility(View.VISIBLE);
                        receivedHolder.getAudioLayout().setVisibility(View.GONE);
                        receivedHolder.getSeekLayout().setVisibility(View.GONE);
                        receivedHolder.getFileIcon().setImageResource(R.drawable.gim_documents);
                        receivedHolder.getFileNameText().setText(f.getName());
                        // A download in progress appends " Downloading..." to the file name.
                        if (chat.getFiledownloadStatusString() != null
                                && chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {
                            receivedHolder.getFileNameText().setText(f.getName() + " Downloading...");
                        }
                        fileUnavailable = true;
                    }

                    // Hidden first. It is shown without the button for DOWNLOADING, and with the
                    // button for failed, not-downloaded, "N" or unusable files.
                    receivedHolder.getDownloadLayout().setVisibility(View.GONE);

                    if (chat.getFiledownloadStatusString() != null) {
                        if (chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {
                            receivedHolder.getDownloadLayout().setVisibility(View.VISIBLE);
                            receivedHolder.getDownloadButton().setVisibility(View.GONE);
                            receivedHolder.getStatusText().setVisibility(View.GONE);
                        } else if (chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOAD_FAILED.toString()) ||
                                chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOAD_NOT.toString()) || chat.getFiledownloadStatusString().equals("N") || fileUnavailable) {
                            receivedHolder.getDownloadLayout().setVisibility(View.VISIBLE);
                            receivedHolder.getDownloadButton().setVisibility(View.VISIBLE);
                            receivedHolder.getStatusText().setVisibility(View.GONE);
                            receivedHolder.getDownloadProgressBar().setVisibility(View.GONE);
                        }
                    }

                    // Download works like the received image retry, except that selection mode
                    // blocks it and the remarks come from the media description.
                    receivedHolder.getDownloadButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                if (isSelectionMode(RecyclerViewAdapter.this)) {
                                    return;
                                }

                                if (GIMApplication.downloadCancelFlags != null && GIMApplication.downloadCancelFlags.containsKey(chat.getStanzaId())) {
                                    GIMApplication.downloadCancelFlags.put(chat.getStanzaId(), Boolean.FALSE);
                                }

                                v.setVisibility(View.GONE);
                                receivedHolder.getDownloadProgressBar().setVisibility(View.VISIBLE);
                                receivedHolder.getStatusText().setVisibility(View.GONE);

                                GIMXMPPFileTransferObject utility = new GIMXMPPFileTransferObject();
                                utility.setFileName(chat.getMessage());

                                utility.setStanzaId(chat.getStanzaId());

                                utility.setRemotePath(wrapper.getMessage());

                                utility.setRootPath(null);

                                utility.setRemarks(wrapper.getMediaDescription());


                                if (chat.isGroup()) {
                                    utility.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                                    utility.setGroupjid(chat.getGroup());
                                    utility.setGroupMessages(true);
                                } else {
                                    utility.setGroupMessages(false);
                                }
                                utility.setJid(chat.getChatWithJid());

                                if (chat.isList()) {
                                    utility.setListMessages(true);
                                }
                                utility.setMessageWrapper(wrapper.getWrappedMessageToSend());

                                utility.setFileSignature(wrapper.getFileSignature());

                                utility.setFileName_E2EE(wrapper.getFileName());
                                utility.setFileActContentType(wrapper.getFileActContentType());
                                utility.setFileKey(wrapper.getFileKey());
                                utility.setFileHMAC(wrapper.getFileHMAC());
                                utility.setFileHMACKey(wrapper.getFileHMACKey());
                                utility.setFileHash(wrapper.getFileHash());

                                utility.setInitialVec(wrapper.getInitialVec());

                                String requestJson = new Gson().toJson(utility);

                                new DownloadTask(GIMApplication.getAppContext(), receivedHolder.getDownloadProgressBar()).execute(requestJson, "N");
                                GIMApplication.transferStatus.put(chat.getStanzaId(), "DOWNLOADING");
                            } catch (Exception e) {
                                AppLogger.logError(e.getMessage(), e);
                            }
                        }
                    });
                    // Tapping the bar cancels, as in the received image branch: the cancel flag is
                    // set and the status becomes DOWNLOAD_FAILED.
                    receivedHolder.getDownloadProgressBar().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            receivedHolder.getDownloadLayout().setVisibility(View.VISIBLE);
                            receivedHolder.getDownloadButton().setVisibility(View.VISIBLE);
                            receivedHolder.getStatusText().setVisibility(View.GONE);
                            receivedHolder.getDownloadProgressBar().setVisibility(View.GONE);

                            try {
                                GIMApplication.downloadCancelFlags.put(chat.getStanzaId(), Boolean.TRUE);
                                GIMApplication.transferStatus.put(chat.getStanzaId(), "DOWNLOAD_FAILED");

                                if (receivedHolder.getDownloadProgressBar().isIndeterminate()) {
                                    receivedHolder.getDownloadProgressBar().setIndeterminate(false);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });


                    // In-memory download state overrides the stored status; a success hides every
                    // control.
                    if (GIMApplication.transferStatus != null && GIMApplication.transferStatus.containsKey(chat.getStanzaId())) {

                        if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("DOWNLOAD_SUCCESS")) {
                            receivedHolder.getDownloadLayout().setVisibility(View.GONE);
                            receivedHolder.getDownloadButton().setVisibility(View.GONE);
                            receivedHolder.getDownloadProgressBar().setVisibility(View.GONE);
                            receivedHolder.getDownloadProgressBar().setIndeterminate(false);
                        } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("DOWNLOAD_FAILED")) {
                            receivedHolder.getDownloadLayout().setVisibility(View.VISIBLE);
                            receivedHolder.getDownloadButton().setVisibility(View.VISIBLE);
                            receivedHolder.getDownloadProgressBar().setVisibility(View.GONE);
                            receivedHolder.getDownloadProgressBar().setIndeterminate(false);
                        } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("DOWNLOADING")) {
                            receivedHolder.getDownloadLayout().setVisibility(View.VISIBLE);
                            receivedHolder.getDownloadButton().setVisibility(View.GONE);
                            receivedHolder.getDownloadProgressBar().setVisibility(View.VISIBLE);
                            receivedHolder.getDownloadProgressBar().setIndeterminate(true);
                        }

                    }

                } else if (holder instanceof AudioCaptionHolder) {

                    // onCreateViewHolder builds this holder for PDF_RECEIVED rows. Only the
                    // caption is set here; bind fills the rest.
                    if (wrapper.getMediaDescription() == null || wrapper.getMediaDescription().trim().isEmpty()) {
                        ((AudioCaptionHolder) holder).getCaptionLayout().setVisibility(View.GONE);
                    } else {
                        ((AudioCaptionHolder) holder).getCaptionLayout().setVisibility(View.VISIBLE);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            ((AudioCaptionHolder) holder).getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            ((AudioCaptionHolder) holder).getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>")));
                        }
                    }
                    holder.bind(this, chat);

                } else if (holder instanceof ImageCaptionHolder) {

                    // Built for PDF_SENT rows, with the same split: caption here, everything else
                    // through bind.
                    if (wrapper.getMediaDescription() == null || wrapper.getMediaDescription().trim().isEmpty()) {
                        ((ImageCaptionHolder) holder).getCaptionLayout().setVisibility(View.GONE);
                    } else {
                        ((ImageCaptionHolder) holder).getCaptionLayout().setVisibility(View.VISIBLE);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            ((ImageCaptionHolder) holder).getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            ((ImageCaptionHolder) holder).getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>")));
                        }
                    }
                    holder.bind(this, chat);

                } else if (holder instanceof SentVideoMessageHolder) {

                    // onCreateViewHolder builds this holder for VIDEO_SENT rows: file line, a
                    // frame from the local video, and upload controls.
                    final SentVideoMessageHolder sentVideoHolder = (SentVideoMessageHolder) holder;

                    if (wrapper.getFileInfo() != null && !wrapper.getFileInfo().trim().isEmpty()) {
                        sentVideoHolder.getFileInfoLayout().setVisibility(View.VISIBLE);
                        String[] parts = wrapper.getFileInfo().split("\n");
                        sentVideoHolder.getSizeText().setText(parts[0]);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            sentVideoHolder.getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            sentVideoHolder.getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>")));
                        }

                        // A blank description hides the caption text.
                        if (wrapper.getMediaDescription().trim().isEmpty()) {
                            sentVideoHolder.getCaptionText().setVisibility(View.GONE);
                        }
                    } else {
                        sentVideoHolder.getFileInfoLayout().setVisibility(View.GONE);
                    }
                    holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_right_new);

                    final String filePath = chat.getAttachmentPath();

                    // With a null path, nothing about the file or thumbnail is set in this bind.
                    if (filePath != null) {
                        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);

                        File file = new File(filePath);
                        if (!file.exists()) {
                            sentVideoHolder.getFileIcon().setImageResource(R.drawable.gim_warning);
                            sentVideoHolder.getFileNameText().setText(file.getName());
                        } else {

                            Uri.fromFile(new File(filePath));

                            if (fileName.toLowerCase().endsWith(".doc")
                                    || fileName.toLowerCase().endsWith(".docx")) {
                                sentVideoHolder.getFileIcon().setImageResource(R.drawable.gim_words);
                            } else if (fileName.toLowerCase().endsWith(".pdf")) {
                                sentVideoHolder.getFileIcon().setImageResource(R.drawable.gim_pdfs);
                            } else if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")) {
                                sentVideoHolder.getFileIcon().setImageResource(R.drawable.gim_excels);
                            } else if (fileName.toLowerCase().endsWith(".ppt") || fileName.toLowerCase().endsWith(".pptx")) {
                                sentVideoHolder.getFileIcon().setImageResource(R.drawable.gim_powerpoints);
                            } else if (fileName.toLowerCase().endsWith(".mkv") || fileName.toLowerCase().endsWith(".avi")
                                    || fileName.toLowerCase().endsWith(".mov") || fileName.toLowerCase().endsWith(".mp4")
                                    || fileName.toLowerCase().endsWith(".m4v") || fileName.toLowerCase().endsWith(".mpeg")
                                    || fileName.toLowerCase().endsWith(".mpg")) {
                                sentVideoHolder.getFileIcon().setImageResource(R.drawable.gim_videos);
                            } else {
                                sentVideoHolder.getFileIcon().setImageResource(R.drawable.gim_documents);
                            }

                            sentVideoHolder.getFileNameText().setText(fileName);
                            holder.getRootLayout().setLongClickable(false);
                            holder.getRootLayout().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (isSelectionMode(RecyclerViewAdapter.this)) {
                                        return;
                                    }
                                    if (new File(filePath).exists()) {

                                        // Allow handing a file:// URI to the viewer on API 24+.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            try {
                                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                                m.invoke(null);
                                            } catch (Exception e) {
                                                AppLogger.logError(e.getMessage(), e);
                                            }
                                        }

                                        FileOpener.openMediaFile(context, chat);

                                    } else {

                                        Toast.makeText(GIMApplication.getAppContext(), "The file not exists! ", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }


                        // The thumbnail is read from the video on every bind. A failure before the
                        // inner try hides both the play icon and the thumbnail.
                        try {
                            sentVideoHolder.getPlayIcon().setVisibility(View.VISIBLE);

                            sentVideoHolder.getThumbnailView().setVisibility(View.VISIBLE);
                            try {

                                // A missing file shows the not-available image instead of a frame.
                                if (!new File(chat.getAttachmentPath()).exists()) {

                                    sentVideoHolder.getThumbnailView().setImageResource(R.drawable.not_available);
                                } else {
                                    // createVideoThumbnail returns null when no frame can be read,
                                    // which clears the image view.
                                    Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(chat.getAttachmentPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                                    sentVideoHolder.getThumbnailView().setImageBitmap(bmThumbnail);
                                    sentVideoHolder.getThumbnailView().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            if (isSelectionMode(RecyclerViewAdapter.this)) {
                                                return;
                                            }
                                            // Opens the video only when the host is ChatUI.
                                            if (context instanceof ChatUI) {
                                                FileOpener.openMediaFile(context, chat);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                AppLogger.logError(e.getMessage(), e);
                            }

                        } catch (Exception e) {
                            sentVideoHolder.getPlayIcon().setVisibility(View.GONE);
                            sentVideoHolder.getThumbnailView().setVisibility(View.GONE);
                        }

                    } else {
                        chat.isSent();
                    }


                    sentVideoHolder.getTransferLayout().setVisibility(View.GONE);
                    sentVideoHolder.getInfoLayout().setVisibility(View.VISIBLE);

                    // Unlike the sent image and file branches, a missing file alone does not bring
                    // up retry here; only the stored status does.
                    if (chat.getFileuploadStatusString() != null) {
                        if (chat.getFileuploadStatusString().equals(ChatClass.UploadDownloadStatus.UPLOADING.toString())) {
                            sentVideoHolder.getTransferLayout().setVisibility(View.VISIBLE);
                            sentVideoHolder.getRetryView().setVisibility(View.GONE);
                            sentVideoHolder.getProgressBar().setVisibility(View.VISIBLE);
                        } else if (chat.getFileuploadStatusString().equals(ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString()) ||
                                chat.getFileuploadStatusString().equals(ChatClass.UploadDownloadStatus.UPLOAD_NOT.toString()) || chat.getFileuploadStatusString().equals("N")) {
                            sentVideoHolder.getTransferLayout().setVisibility(View.VISIBLE);
                            sentVideoHolder.getRetryView().setVisibility(View.VISIBLE);
                            sentVideoHolder.getStatusText().setVisibility(View.GONE);
                            sentVideoHolder.getProgressBar().setVisibility(View.GONE);
                        }
                    }

                    // Set on every bind, with the same upload-or-download choice as the other sent
                    // branches.
                    sentVideoHolder.getRetryView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                boolean isRequestForLocalPath = false;

                                if (chat.isGroup() && chat.getBoomerangYN() != null && chat.getBoomerangYN().equals("Y")) {
                                    isRequestForLocalPath = true;
                                }
                                v.setVisibility(View.GONE);
                                sentVideoHolder.getProgressBar().setVisibility(View.VISIBLE);


                                if (isRequestForLocalPath) {
                                    sentVideoHolder.getStatusText().setText("DOWNLOADING..");
                                }

                                GIMXMPPFileTransferObject utility = new GIMXMPPFileTransferObject();

                                utility.setFileName(chat.getAttachmentPath());
                                utility.setStanzaId(chat.getStanzaId());
                                utility.setGroupMessages(chat.isGroup() || chat.isList());

                                utility.setRemotePath(chat.getAttachmentPath());
                                utility.setRootPath(chat.getAttachmentPath());
                                utility.setRemarks(wrapper.getMediaDescription());

                                if (chat.isGroup() || chat.isList()) {
                                    utility.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                                    utility.setGroupjid(chat.getGroup());
                                    utility.setGroupMessages(true);
                                } else {
                                    utility.setGroupMessages(false);
                                    utility.setJid(chat.getChatWithJid());
                                }

                                if (chat.isList()) {
                                    utility.setListMessages(true);
                                }

                                if (isRequestForLocalPath) {

                                    utility.setRemotePath(wrapper.getMessage());

                                    utility.setMessageWrapper(wrapper.getWrappedMessageToSend());

                                }


                                utility.setFileSignature(wrapper.getFileSignature());

                                utility.setFileName_E2EE(wrapper.getFileName());
                                utility.setFileActContentType(wrapper.getFileActContentType());
                                utility.setFileKey(wrapper.getFileKey());
                                utility.setFileHMAC(wrapper.getFileHMAC());
                                utility.setFileHMACKey(wrapper.getFileHMACKey());
                                utility.setFileHash(wrapper.getFileHash());

                                utility.setInitialVec(wrapper.getInitialVec());

                                if (isRequestForLocalPath) {
                                    String requestJson = new Gson().toJson(utility);
                                    new DownloadTask(GIMApplication.getAppContext(), sentVideoHolder.getProgressBar()).execute(requestJson, "N");

                                } else {
                                    utility.setMessageWrapper(new MessageWrapper(chat.getMessage()).getWrappedMessage());

                                    String requestJson = new Gson().toJson(utility);
                                    new UploadTask(GIMXMPPConnection.getInstance(context).getXmppConnection(), context, null, null, sentVideoHolder.getProgressBar()).execute(requestJson);
                                    GIMApplication.transferStatus.put(chat.getStanzaId(), "UPLOADING");
                                }
                            } catch (Exception e) {
                                AppLogger.logError(e.getMessage(), e);
                            }
                        }
                    });

                    // In-memory state overrides the stored status; success also keeps the info
                    // layout visible.
                    if (GIMApplication.transferStatus != null && GIMApplication.transferStatus.containsKey(chat.getStanzaId())) {

                        if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOAD_SUCCESS")) {
                            sentVideoHolder.getTransferLayout().setVisibility(View.GONE);
                            sentVideoHolder.getInfoLayout().setVisibility(View.VISIBLE);
                            sentVideoHolder.getRetryView().setVisibility(View.GONE);
                            sentVideoHolder.getProgressBar().setVisibility(View.GONE);
                        } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOAD_FAILED")) {
                            sentVideoHolder.getTransferLayout().setVisibility(View.VISIBLE);
                            sentVideoHolder.getRetryView().setVisibility(View.VISIBLE);
                            sentVideoHolder.getProgressBar().setVisibility(View.GONE);
                            sentVideoHolder.getProgressBar().setIndeterminate(false);
                        } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOADING") || GIMApplication.transferStatus.get(chat.getStanzaId()).equals("UPLOAD_NOT")) {
                            sentVideoHolder.getTransferLayout().setVisibility(View.VISIBLE);
                            sentVideoHolder.getRetryView().setVisibility(View.GONE);
                            sentVideoHolder.getProgressBar().setVisibility(View.VISIBLE);
                            sentVideoHolder.getProgressBar().setIndeterminate(true);
                        }
                    }

                    String messageType = chat.getMessageType();

                    if (!messageType.equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OTHER_SENT))
                            && !messageType.equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OFFICE_SENT))
                            && !messageType.equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.AUDIO_SENT))
                            && !messageType.equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.VIDEO_SENT))) {
                        messageType.equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.PDF_SENT));
                    }

                } else if (holder instanceof VideoMessageHolder) {

                    // onCreateViewHolder builds this holder for VIDEO_RECEIVED rows: file line, a
                    // thumbnail from the local video or from the message, and download controls.
                    final VideoMessageHolder videoHolder = (VideoMessageHolder) holder;
                    videoHolder.getProgressBar();

                    if (wrapper.getFileInfo() != null && !wrapper.getFileInfo().trim().isEmpty()) {
                        videoHolder.getFileInfoLayout().setVisibility(View.VISIBLE);
                        try {
                            String[] parts = wrapper.getFileInfo().split("\n");
                            // A size of "0" is not shown, and any error reading the parts is
                            // ignored.
                            if (!parts[0].equals("0")) {
                                videoHolder.getSizeText().setText(parts[0]);
                            }
                        } catch (Exception e) {

                        }

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            videoHolder.getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {

                            videoHolder.getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>")));
                        }

                    } else {
                        videoHolder.getFileInfoLayout().setVisibility(View.GONE);
                    }
                    holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_left_new);

                    // A null path becomes "", so the file counts as missing.
                    String filePath = "";
                    if (chat.getAttachmentPath() == null) {
                        filePath = "";
                    } else {
                        filePath = chat.getAttachmentPath();
                    }
                    String fileName = "";
                    if (filePath != null) {
                        fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    }

                    File file = new File(filePath);
                    boolean fileUnavailable;
                    // Missing file: the click handler is removed, a warning icon is shown, and the
                    // name ends as "Video File" whatever the status.
                    if (!file.exists()) {
                        holder.getRootLayout().setOnClickListener(null);

                        videoHolder.getFileIcon().setImageResource(R.drawable.gim_warning);
                        videoHolder.getFileNameText().setText(file.getName());
                        videoHolder.getFileNameText().setText("Video File");
                        if (chat.getFiledownloadStatusString() != null) {
                            if (chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {
                                videoHolder.getFileNameText().setText(file.getName() + " Downloading...");
                            }
                            videoHolder.getFileNameText().setText("Video File");
                        }
                        fileUnavailable = true;
                    } else {
                        Uri.fromFile(new File(filePath));
                        if (fileName.toLowerCase().endsWith(".doc")
                                || fileName.toLowerCase().endsWith(".docx")) {
                            videoHolder.getFileIcon().setImageResource(R.drawable.gim_words);
                        } else if (fileName.toLowerCase().endsWith(".pdf")) {
                            videoHolder.getFileIcon().setImageResource(R.drawable.gim_pdfs);
                        } else if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")) {
                            videoHolder.getFileIcon().setImageResource(R.drawable.gim_excels);
                        } else if (fileName.toLowerCase().endsWith(".ppt") || fileName.toLowerCase().endsWith(".pptx")) {
                            videoHolder.getFileIcon().setImageResource(R.drawable.gim_powerpoints);
                        } else if (fileName.toLowerCase().endsWith(".mkv") || fileName.toLowerCase().endsWith(".avi")
                                || fileName.toLowerCase().endsWith(".mov") || fileName.toLowerCase().endsWith(".mp4")
                                || fileName.toLowerCase().endsWith(".m4v") || fileName.toLowerCase().endsWith(".mpeg")
                                || fileName.toLowerCase().endsWith(".mpg")) {
                            videoHolder.getFileIcon().setImageResource(R.drawable.gim_videos);
                        } else {
                            videoHolder.getFileIcon().setImageResource(R.drawable.gim_documents);
                        }
                        // The name is always shown as "Video File" instead of the file name.
                        videoHolder.getFileNameText().setText("Video File");

                        holder.getRootLayout().setLongClickable(false);
                        final String pathCopy = filePath;
                        holder.getRootLayout().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isSelectionMode(RecyclerViewAdapter.this)) {
                                    return;
                                }
                                if (new File(pathCopy).exists()) {

                                    // Allow handing a file:// URI to the viewer on API 24+.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        try {
                                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                            m.invoke(null);
                                        } catch (Exception e) {
                                            AppLogger.logError(e.getMessage(), e);
                                        }
                                    }

                                    FileOpener.openMediaFile(context, chat);

                                } else {

                                    Toast.makeText(GIMApplication.getAppContext(), "The file not exists! ", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        if (!chat.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OTHER_RECEIVED))
                                && !chat.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OFFICE_RECEIVED))
                                && !chat.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.AUDIO_RECEIVED))
                                && !chat.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.VIDEO_RECEIVED))) {
                            chat.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.PDF_RECEIVED));
                        }

                        fileUnavailable = false;
                    }

                    // The transfer area is hidden and the info shown first; the stored download
                    // status then decides, but only when it is non-null.
                    videoHolder.getTransferLayout().setVisibility(View.GONE);
                    videoHolder.getInfoLayout().setVisibility(View.VISIBLE);

                    if (chat.getFiledownloadStatusString() != null) {
                        // After a recorded success the local video supplies the thumbnail. If the
                        // file has since gone, the message's blurred thumbnail stands in and the
                        // row counts as unavailable.
                        if (chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOAD_SUCCESS.toString())) {
                            try {
                                videoHolder.getThumbnailView().setVisibility(View.VISIBLE);
                                videoHolder.getPlayIcon().setVisibility(View.VISIBLE);

                                boolean fileExists = false;
                                boolean hideThumbnail = false;
                                try {
                                    fileExists = new File(chat.getAttachmentPath()).exists();
                                    if (fileExists) {
                                        videoHolder.getThumbnailView().setVisibility(View.VISIBLE);
                                        videoHolder.getPlayIcon().setVisibility(View.VISIBLE);
                                        Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(chat.getAttachmentPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                                        videoHolder.getThumbnailView().setImageBitmap(bmThumbnail);
                                        videoHolder.getThumbnailView().setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (isSelectionMode(RecyclerViewAdapter.this)) {
                                                    return;
                                                }
                                                if (context instanceof ChatUI) {
                                                    FileOpener.openMediaFile(context, chat);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // An error while reading the file or its frame hides the
                                    // thumbnail and play icon below.
                                    hideThumbnail = true;
                                }

                                // The file is gone: fall back to the thumbnail sent with the message.
                                if (!fileExists && !hideThumbnail) {
                                    try {
                                        if (wrapper.getThumbNail() != null && !wrapper.getThumbNail().isEmpty()) {
                                            Glide.with(context).load(Base64.decode(wrapper.getThumbNail(), Base64.NO_WRAP))
                                                    .placeholder(R.drawable.blured)
                                                    .transform(new CenterCrop(), new RoundedCorners(12))
                                                    .override(300, 300)
                                                    .apply(RequestOptions.bitmapTransform(new BlurTransform(4, 2)))
                                                    .into(videoHolder.getThumbnailView());
                                            videoHolder.getThumbnailView().setVisibility(View.VISIBLE);
                                            videoHolder.getPlayIcon().setVisibility(View.VISIBLE);
                                        } else {
                                            videoHolder.getThumbnailView().setImageResource(R.drawable.blured);
                                            videoHolder.getThumbnailView().setVisibility(View.VISIBLE);
                                            videoHolder.getPlayIcon().setVisibility(View.VISIBLE);
                                        }
                                        // Counting the file as unavailable makes the next check
                                        // show the download button.
                                        fileUnavailable = true;
                                    } catch (Exception e) {
                                        fileUnavailable = true;
                                        hideThumbnail = true;
                                    }
                                }

                                if (hideThumbnail) {
                                    videoHolder.getThumbnailView().setVisibility(View.GONE);
                                    videoHolder.getPlayIcon().setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                videoHolder.getThumbnailView().setVisibility(View.GONE);
                                videoHolder.getPlayIcon().setVisibility(View.GONE);
                            }
                        }

                        // During a download the stored thumbnail is shown more heavily blurred,
                        // with a radius of 10 instead of 4, behind the progress bar.
                        if (chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {
                            videoHolder.getTransferLayout().setVisibility(View.VISIBLE);
                            videoHolder.getDownloadButton().setVisibility(View.GONE);
                            videoHolder.getStatusText().setVisibility(View.GONE);
                            videoHolder.getInfoLayout().setVisibility(View.GONE);

                            if (wrapper.getThumbNail() == null || wrapper.getThumbNail().isEmpty()) {
                                videoHolder.getThumbnailView().setImageResource(R.drawable.blured);
                            } else {
                                Glide.with(context).load(Base64.decode(wrapper.getThumbNail(), Base64.NO_WRAP))
                                        .placeholder(R.drawable.blured)
                                        .transform(new CenterCrop(), new RoundedCorners(12))
                                        .override(300, 300)
                                        .apply(RequestOptions.bitmapTransform(new BlurTransform(10, 2)))
                                        .into(videoHolder.getThumbnailView());
                            }
                            videoHolder.getThumbnailView().setVisibility(View.VISIBLE);
                            videoHolder.getPlayIcon().setVisibility(View.VISIBLE);

                        } else if (chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOAD_FAILED.toString()) ||
                                chat.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOAD_NOT.toString()) || chat.getFiledownloadStatusString().equals("N") || fileUnavailable) {
                            // Failed, not-downloaded, "N" or unavailable: the download button is
                            // shown over the blurred thumbnail.
                            videoHolder.getTransferLayout().setVisibility(View.VISIBLE);
                            videoHolder.getDownloadButton().setVisibility(View.VISIBLE);
                            videoHolder.getStatusText().setVisibility(View.GONE);
                            videoHolder.getProgressBar().setVisibility(View.GONE);
                            videoHolder.getInfoLayout().setVisibility(View.GONE);

                            if (wrapper.getThumbNail() == null || wrapper.getThumbNail().isEmpty()) {
                                videoHolder.getThumbnailView().setImageResource(R.drawable.blured);
                            } else {
                                Glide.with(context).load(Base64.decode(wrapper.getThumbNail(), Base64.NO_WRAP))
                                        .placeholder(R.drawable.blured)
                                        .transform(new CenterCrop(), new RoundedCorners(12))
                                        .override(300, 300)
                                        .apply(RequestOptions.bitmapTransform(new BlurTransform(10, 2)))
                                        .into(videoHolder.getThumbnailView());
                            }
                            videoHolder.getThumbnailView().setVisibility(View.VISIBLE);
                            videoHolder.getPlayIcon().setVisibility(View.VISIBLE);
                        }


                        // The download listener and the cancel and in-memory checks are set only
                        // when a stored status exists.
                        videoHolder.getDownloadButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (GIMApplication.downloadCancelFlags != null && GIMApplication.downloadCancelFlags.containsKey(chat.getStanzaId())) {
                                        GIMApplication.downloadCancelFlags.put(chat.getStanzaId(), Boolean.FALSE);
                                    }
                                    v.setVisibility(View.GONE);
                                    videoHolder.getProgressBar().setVisibility(View.VISIBLE);

                                    GIMXMPPFileTransferObject utility = new GIMXMPPFileTransferObject();
                                    utility.setFileName(chat.getMessage());

                                    utility.setStanzaId(chat.getStanzaId());

                                    utility.setRemotePath(wrapper.getMessage());

                                    utility.setRootPath(null);

                                    utility.setRemarks(wrapper.getFileInfo());


                                    if (chat.isGroup()) {
                                        utility.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                                        utility.setGroupjid(chat.getGroup());
                                        utility.setGroupMessages(true);
                                    } else {
                                        utility.setGroupMessages(false);
                                    }
                                    utility.setJid(chat.getChatWithJid());
                                    if (chat.isList()) {
                                        utility.setListMessages(true);
                                    }
                                    utility.setMessageWrapper(wrapper.getWrappedMessageToSend());

                                    utility.setFileSignature(wrapper.getFileSignature());

                                    utility.setFileName_E2EE(wrapper.getFileName());
                                    utility.setFileActContentType(wrapper.getFileActContentType());
                                    utility.setFileKey(wrapper.getFileKey());
                                    utility.setFileHMAC(wrapper.getFileHMAC());
                                    utility.setFileHMACKey(wrapper.getFileHMACKey());
                                    utility.setFileHash(wrapper.getFileHash());

                                    utility.setInitialVec(wrapper.getInitialVec());

                                    String requestJson = new Gson().toJson(utility);
                                    new DownloadTask(GIMApplication.getAppContext(), videoHolder.getProgressBar()).execute(requestJson, "N");
                                    GIMApplication.transferStatus.put(chat.getStanzaId(), "DOWNLOADING");
                                } catch (Exception e) {
                                    AppLogger.logError(e.getMessage(), e);
                                }

                            }
                        });
                        // A bar tap cancels: the status becomes DOWNLOAD_FAILED and the cancel
                        // flag is set.
                        videoHolder.getProgressBar().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                videoHolder.getTransferLayout().setVisibility(View.VISIBLE);
                                videoHolder.getDownloadButton().setVisibility(View.VISIBLE);
                                videoHolder.getStatusText().setVisibility(View.GONE);
                                videoHolder.getProgressBar().setVisibility(View.GONE);

                                try {
                                    GIMApplication.transferStatus.put(chat.getStanzaId(), "DOWNLOAD_FAILED");
                                    GIMApplication.downloadCancelFlags.put(chat.getStanzaId(), Boolean.TRUE);
                                    if (videoHolder.getProgressBar().isIndeterminate()) {
                                        videoHolder.getProgressBar().setIndeterminate(false);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });

                        // In-memory state overrides the stored status; success restores the info
                        // layout.
                        if (GIMApplication.transferStatus != null && GIMApplication.transferStatus.containsKey(chat.getStanzaId())) {

                            if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("DOWNLOAD_SUCCESS")) {
                                videoHolder.getTransferLayout().setVisibility(View.GONE);
                                videoHolder.getDownloadButton().setVisibility(View.GONE);
                                videoHolder.getProgressBar().setVisibility(View.GONE);
                                videoHolder.getInfoLayout().setVisibility(View.VISIBLE);
                                videoHolder.getProgressBar().setIndeterminate(false);

                            } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("DOWNLOAD_FAILED")) {
                                videoHolder.getTransferLayout().setVisibility(View.VISIBLE);
                                videoHolder.getDownloadButton().setVisibility(View.VISIBLE);
                                videoHolder.getProgressBar().setVisibility(View.GONE);
                                videoHolder.getProgressBar().setIndeterminate(false);

                            } else if (GIMApplication.transferStatus.get(chat.getStanzaId()).equals("DOWNLOADING")) {
                                videoHolder.getTransferLayout().setVisibility(View.VISIBLE);
                                videoHolder.getDownloadButton().setVisibility(View.GONE);
                                videoHolder.getProgressBar().setVisibility(View.VISIBLE);
                                videoHolder.getProgressBar().setIndeterminate(true);
                            }

                        }
                    }

                } else if (holder instanceof GimojiSentHolder) {

                    // Caption text is set only when non-blank; a blank or null description hides
                    // its layout.
                    if (wrapper.getMediaDescription() != null) {
                        if (!wrapper.getMediaDescription().trim().isEmpty()) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                ((GimojiSentHolder) holder).getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                ((GimojiSentHolder) holder).getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>")));
                            }
                        } else {
                            ((GimojiSentHolder) holder).getCaptionLayout().setVisibility(View.GONE);
                        }
                    } else {
                        ((GimojiSentHolder) holder).getCaptionLayout().setVisibility(View.GONE);
                    }

                    // A message found in the gimoji list loads a bundled asset with its label;
                    // otherwise the message text is loaded as an image URI.
                    String message = wrapper.getMessage();
                    if (message != null) {
                        BaseRequestOptions gimojiOptions = new RequestOptions();
                        gimojiOptions.placeholder(R.drawable.ic_gimojis);
                        try {
                            // lookupGimoji returns "file-label", so "happy.png" with label "Happy"
                            // gives "happy.png-Happy", split into the asset name and the label.
                            // Neither part may contain '-' without shifting the pieces.
                            String gimoji = lookupGimoji(message);
                            if (gimoji == null) {
                                Uri uri = Uri.parse(message);
                                if (uri != null) {
                                    Glide.with(GIMApplication.getAppContext())
                                            .load(uri).apply(gimojiOptions).fitCenter()
                                            .dontAnimate()
                                            .into(((GimojiSentHolder) holder).getGimojiImage());
                                }
                            } else {
                                // Bundled gimoji: "<asset file>-<label>"
                                String[] parts = gimoji.split("-");
                                ((GimojiSentHolder) holder).getGimojiLabel().setText(parts[1].toString());
                                Glide.with(GIMApplication.getAppContext())
                                        .load(Uri.parse("file:///android_asset/" + parts[0])).apply(gimojiOptions).fitCenter()
                                        .dontAnimate()
                                        .into(((GimojiSentHolder) holder).getGimojiImage());
                            }
                        } catch (Exception e) {
                            AppLogger.logError(e.getMessage(), e);
                        }
                    }
                    ((GimojiSentHolder) holder).getStatusView().setVisibility(View.GONE);

                } else if (holder instanceof GimojiReceivedHolder) {

                    // Same caption rules as the sent gimoji.
                    if (wrapper.getMediaDescription() != null) {
                        if (!wrapper.getMediaDescription().trim().isEmpty()) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                ((GimojiReceivedHolder) holder).getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                ((GimojiReceivedHolder) holder).getCaptionText().setText(Html.fromHtml(wrapper.getMediaDescription().replace("\n", "<br>")));
                            }
                        } else {
                            ((GimojiReceivedHolder) holder).getCaptionLayout().setVisibility(View.GONE);
                        }
                    } else {
                        ((GimojiReceivedHolder) holder).getCaptionLayout().setVisibility(View.GONE);
                    }

                    BaseRequestOptions gimojiOptions = new RequestOptions();
                    gimojiOptions.placeholder(R.drawable.ic_gimojis);
                    try {
                        // Received gimoji come from the attachment path, not the message text. A
                        // null path throws inside lookupGimoji and ends in the catch below.
                        String attachmentPath = chat.getAttachmentPath();
                        String gimoji = lookupGimoji(attachmentPath);
                        if (gimoji == null) {
                            Uri uri = Uri.parse(attachmentPath);
                            if (uri != null) {
                                Glide.with(GIMApplication.getAppContext())
                                        .load(uri).apply(gimojiOptions).dontAnimate()
                                        .into(((GimojiReceivedHolder) holder).getGimojiImage());
                            }
                        } else {
                            // Bundled gimoji: "<asset file>-<label>"
                            String[] parts = gimoji.split("-");
                            ((GimojiReceivedHolder) holder).getGimojiLabel().setText(parts[1].toString());
                            Glide.with(GIMApplication.getAppContext())
                                    .load(Uri.parse("file:///android_asset/" + parts[0])).apply(gimojiOptions).dontAnimate()
                                    .into(((GimojiReceivedHolder) holder).getGimojiImage());
                        }
                    } catch (Exception e) {
                        AppLogger.logError(e.getMessage(), e);
                    }

                } else if (holder instanceof ContactMessageHolder) {

                    ((ContactMessageHolder) holder).getNameText().setText("");
                    ((ContactMessageHolder) holder).getEmailText().setText("");
                    ((ContactMessageHolder) holder).getPhoneText().setText("");

                    try {

                        // The message with ".vcf" removed is Base64 vCard text. replaceAll takes a
                        // regex, so any one character followed by "vcf" is removed: "data.vcf"
                        // becomes "data".
                        String msgText = new String(Base64.decode(wrapper.getMessage().replaceAll(".vcf", ""), Base64.NO_WRAP));
                        // Only the first vCard in the text is used.
                        VCard vCard = Ezvcard.parse(msgText).first();

                        if (vCard != null) {
                            ((ContactMessageHolder) holder).getNameText().setText(vCard.getFormattedName().getValue());

                            // Only the first email, phone number and photo are shown. The fields
                            // were cleared above, so missing ones stay blank.
                            List<Email> emails = vCard.getEmails();
                            if (emails != null && emails.size() > 0) {

                                ((ContactMessageHolder) holder).getEmailText().setText(emails.get(0).getValue());
                            }

                            List<Telephone> telephoneNumbers = vCard.getTelephoneNumbers();

                            if (telephoneNumbers != null && telephoneNumbers.size() > 0) {

                                ((ContactMessageHolder) holder).getPhoneText().setText(telephoneNumbers.get(0).getText());
                            }
                            List<Photo> photos = vCard.getPhotos();
                            if (photos != null && photos.size() > 0) {
                                try {
                                    BaseRequestOptions<RequestOptions> photoOptions = new RequestOptions();
                                    photoOptions.placeholder(R.drawable.blues);
                                    photoOptions.error(R.drawable.ic_user);

                                    // The photo URL is fetched with the auth headers UserSession
                                    // gives for it, then centre-cropped and rounded.
                                    GlideUrl glideUrl = new GlideUrl(photos.get(0).getUrl(), UserSession.authHeadersFor(photos.get(0).getUrl()));

                                    Glide.with(context)
                                            .load(glideUrl)
                                            .apply(photoOptions)
                                            .apply(new RequestOptions().transform(new CenterCrop(),
                                                    new RoundedCorners(50)))
                                            .into(((ContactMessageHolder) holder).getPhotoView());
                                } catch (Exception e) {
                                    AppLogger.logError(e.getMessage(), e);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        AppLogger.logError(ex.getMessage(), ex);
                    }


                    ((ContactMessageHolder) holder).getAddContactButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Parsed again on tap from the captured wrapper. The add-contact
                            // screen gets the first non-empty email, or else the first non-empty
                            // phone number, under the EXTRA_EMAIL_ID key.
                            VCard vCard = Ezvcard.parse(new String(Base64.decode(wrapper.getMessage().replaceAll(".vcf", ""), Base64.NO_WRAP))).first();
                            if (vCard != null) {
                                List<Email> emails = vCard.getEmails();
                                if (emails != null) {
                                    if (emails.size() > 0 && emails.get(0).getValue() != null && !emails.get(0).getValue().isEmpty()) {
                                        Intent intent = new Intent(context, AddContactActivity.class);
                                        intent.putExtra("EXTRA_EMAIL_ID", emails.get(0).getValue().trim());
                                        context.startActivity(intent);
                                    } else {

                                        List<Telephone> telephoneNumbers = vCard.getTelephoneNumbers();

                                        if (telephoneNumbers != null && telephoneNumbers.size() > 0 && telephoneNumbers.get(0).getText() != null && !telephoneNumbers.get(0).getText().isEmpty()) {
                                            Intent intent = new Intent(context, AddContactActivity.class);
                                            intent.putExtra("EXTRA_EMAIL_ID", telephoneNumbers.get(0).getText().trim());
                                            context.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                    });

                    ((ContactMessageHolder) holder).getOpenContactButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opening writes the vCard to Files/sandescontact.vcf under the app's
                            // external GIMS folder, overwriting any earlier one, and views it as
                            // text/x-vcard through a file URI.
                            VCard vCard = Ezvcard.parse(new String(Base64.decode(wrapper.getMessage().replaceAll(".vcf", ""), Base64.NO_WRAP))).first();

                            if (vCard != null) {
                                try {
                                    final File dir = new File(GIMApplication.getAppContext().getExternalFilesDir("GIMS"), "Files");
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }
                                    final File outputFile = new File(dir, "sandescontact" + ".vcf");
                                    outputFile.createNewFile();
                                    Ezvcard.write(vCard).go(outputFile.toPath());
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    // Called before the file URI is built so that the viewer can
                                    // be handed it.
                                    ChatUI.allowFileUriExposure();
                                    Uri uri = Uri.fromFile(outputFile);
                                    intent.setDataAndType(uri, "text/x-vcard");

                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    // Any failure writing or opening the file is logged.
                                    AppLogger.logError(e.getMessage(), e);
                                }
                            }
                        }
                    });


                } else if (holder instanceof SentContactMessageHolder) {

                    ((SentContactMessageHolder) holder).getNameText().setText("");
                    ((SentContactMessageHolder) holder).getEmailText().setText("");
                    ((SentContactMessageHolder) holder).getPhoneText().setText("");
                    try {

                        // Same parsing and fields as the branch above. onCreateViewHolder builds
                        // this holder for VCF_RECEIVED rows and the one above for VCF_SENT.
                        VCard vCard = Ezvcard.parse(new String(Base64.decode(wrapper.getMessage().replaceAll(".vcf", ""), Base64.NO_WRAP))).first();

                        if (vCard != null) {
                            ((SentContactMessageHolder) holder).getNameText().setText(vCard.getFormattedName().getValue());

                            List<Email> emails = vCard.getEmails();
                            if (emails != null && emails.size() > 0) {

                                ((SentContactMessageHolder) holder).getEmailText().setText(emails.get(0).getValue());
                            }

                            List<Telephone> telephoneNumbers = vCard.getTelephoneNumbers();

                            if (telephoneNumbers != null && telephoneNumbers.size() > 0) {

                                ((SentContactMessageHolder) holder).getPhoneText().setText(telephoneNumbers.get(0).getText());
                            }
                            List<Photo> photos = vCard.getPhotos();
                            if (photos != null && photos.size() > 0) {
                                try {

                                    BaseRequestOptions<RequestOptions> photoOptions = new RequestOptions();
                                    photoOptions.placeholder(R.drawable.blues);
                                    photoOptions.error(R.drawable.ic_user);

                                    GlideUrl glideUrl = new GlideUrl(photos.get(0).getUrl(), UserSession.authHeadersFor(photos.get(0).getUrl()));


                                    Glide.with(context)
                                            .load(glideUrl)
                                            .apply(photoOptions)
                                            .apply(new RequestOptions().transform(new CenterCrop(),
                                                    new RoundedCorners(50)))
                                            .into(((SentContactMessageHolder) holder).getPhotoView());
                                } catch (Exception ex) {
                                    AppLogger.logError(ex.getMessage(), ex);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        AppLogger.logError(ex.getMessage(), ex);
                    }

                    ((SentContactMessageHolder) holder).getAddContactButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VCard vCard = Ezvcard.parse(new String(Base64.decode(wrapper.getMessage().replaceAll(".vcf", ""), Base64.NO_WRAP))).first();
                            if (vCard != null) {
                                List<Email> emails = vCard.getEmails();
                                if (emails.size() > 0 && emails.get(0).getValue() != null && !emails.get(0).getValue().isEmpty()) {
                                    Intent intent = new Intent(context, AddContactActivity.class);
                                    intent.putExtra("EXTRA_EMAIL_ID", emails.get(0).getValue().trim());

                                    context.startActivity(intent);
                                } else {

                                    List<Telephone> telephoneNumbers = vCard.getTelephoneNumbers();

                                    if (telephoneNumbers != null && telephoneNumbers.size() > 0 && telephoneNumbers.get(0).getText() != null && !telephoneNumbers.get(0).getText().isEmpty()) {
                                        Intent intent = new Intent(context, AddContactActivity.class);
                                        intent.putExtra("EXTRA_EMAIL_ID", telephoneNumbers.get(0).getText().trim());

                                        context.startActivity(intent);
                                    }
                                }
                            }
                        }
                    });

                    ((SentContactMessageHolder) holder).getOpenContactButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VCard vCard = Ezvcard.parse(new String(Base64.decode(wrapper.getMessage().replaceAll(".vcf", ""), Base64.NO_WRAP))).first();

                            if (vCard != null) {
                                try {
                                    final File dir = new File(GIMApplication.getAppContext().getExternalFilesDir("GIMS"), "Files");
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }
                                    final File outputFile = new File(dir, "sandescontact" + ".vcf");
                                    outputFile.createNewFile();
                                    Ezvcard.write(vCard).go(outputFile.toPath());
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    ChatUI.allowFileUriExposure();
                                    Uri uri = Uri.fromFile(outputFile);
                                    intent.setDataAndType(uri, "text/x-vcard");

                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    AppLogger.logError(e.getMessage(), e);
                                }
                            }
                        }
                    });

                } else if (holder instanceof RecallSentHolder) {

                    // Recall rows fill themselves through bind.
                    holder.bind(this, chat);
                }


                // After the type branches: in one-to-one chats, the signed-in user's own messages
                // never show an author area.
                if (chat.getChatWithJid() != null &&
                        !chat.getChatWithJid().contains("@conference.") && chat.getAuthorUserName().toLowerCase().equals(UserSession.getUserName().toLowerCase())) {
                    holder.getAuthorArea().setVisibility(View.GONE);
                }

                // Runs last so that the selection colour overrides every background set above;
                // unselected rows become transparent.
                if (chat.isSelected()) {
                    holder.getRootLayout().setBackgroundResource(R.color.selection_contact);
                } else {
                    holder.getRootLayout().setBackgroundResource(android.R.color.transparent);
                }
            }
        } else {
            // The loading row shows an endlessly spinning progress bar.
            LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
            loadingHolder.getProgressBar().setVisibility(View.VISIBLE);
            loadingHolder.getProgressBar().setIndeterminate(true);

        }


    }
    /**
     * Notified each time a row is detached from the window.
     */
    public LifecycleListener lifecycleListener;

    /**
     * Instance form of the static isSelectionMode accessor.
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull MessageViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (lifecycleListener != null) {
            lifecycleListener.onDetached();
        }
    }

    /**
     * Resets the last sent-audio row, releases the player and clears playingIndex; mediaPlayer
     * must be non-null on entry.
     */
    public final void releasePlayer(){

        if (lastSentAudioHolder != null) {
            resetPlaybackHolder(lastSentAudioHolder);
        }

        mediaPlayer.release();
        mediaPlayer = null;
        // -1 matches no adapter position, so the next play tap always starts a new clip.
        playingIndex = -1;
    }

    /**
     * MediaPlayer.create returns null when the file cannot be opened. The field is then null, and
     * updatePlayerState treats that as nothing to show.
     */
    public final void playAudioFile(File audioFile) {
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(audioFile));
        if (mediaPlayer == null) {
            return;
        }
        // On completion, updateProgress stops the loop, releases the player and rebinds the row
        // that was playing.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                updateProgress(RecyclerViewAdapter.this);
            }
        });
        mediaPlayer.start();
    }

    // Puts an audio holder back to its idle state: seek bar disabled and reset, play icon shown
    public void resetPlaybackHolder(MessageViewHolder holder) {
        // Resets both kinds of row: the holder passed in has its seek bar disabled and rewound,
        // and the last row of the other kind gets its play icon back.
        ImageView playButton;
        if (holder instanceof OtherReceivedHolder) {
            OtherReceivedHolder receiver = (OtherReceivedHolder) holder;
            receiver.getAudioSeekBar().setEnabled(false);
            receiver.getAudioSeekBar().setProgress(0);
            if (lastSentAudioHolder != null) {
                lastSentAudioHolder.playButton.setImageResource(R.drawable.ic_play_button);
            }
            playButton = receiver.playButton;
        } else {
            if (!(holder instanceof OtherSentHolder)) {
                return;
            }
            OtherSentHolder sender = (OtherSentHolder) holder;
            sender.getAudioSeekBar().setEnabled(false);
            sender.getAudioSeekBar().setProgress(0);
            if (audioHolder != null) {
                audioHolder.playButton.setImageResource(R.drawable.ic_play_button);
            }
            playButton = sender.playButton;
        }
        playButton.setImageResource(R.drawable.ic_play_button);
    }

    /**
     * Gives the same result as lookupGimoji, but reads entries with getString, so entries lacking
     * "file" or "label" throw JSONException and are skipped.
     */
    public String buildFileLabel(String str){
        // The regex removes everything up to and including the last '/'.
        String file = str.replaceAll(".*/", "");
        for (int i = 0; i < ChatUI.cachedJsonArray.length(); i++) {
            try {
                JSONObject obj = ChatUI.cachedJsonArray.getJSONObject(i);
                if (file.equals(obj.getString("file"))) {
                    return file + "-" + obj.getString("label");
                }
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    public interface ActionListener {
        void onAction();
    }

    /**
     * Each constant's number is the RecyclerView view type returned by getItemViewType and
     * compared in onCreateViewHolder; its name is the text searched for in the stored type string.
     */
    public enum MessageType {
        DEFAULT(0),
        OTHER_SENT(1),
        OTHER_RECEIVED(2),
        IMAGE_SENT(3),
        IMAGE_RECEIVED(4),
        AUDIO_SENT(5),
        AUDIO_RECEIVED(6),
        VIDEO_SENT(7),
        VIDEO_RECEIVED(8),
        PDF_SENT(9),
        PDF_RECEIVED(10),
        OFFICE_WORD_SENT(11),
        OFFICE_WORD_RECEIVED(12),
        OFFICE_EXCEL_SENT(13),
        OFFICE_EXCEL_RECEIVED(14),
        OFFICE_PPT_SENT(15),
        OFFICE_PPT_RECEIVED(16),
        OFFICE_SENT(17),
        OFFICE_RECEIVED(18),
        TEXT_SENT(19),
        TEXT_RECEIVED(20),
        LINK_SENT(21),
        LINK_RECEIVED(22),
        GIMOJI_SENT(23),
        GIMOJI_RECEIVED(24),
        GIF_SENT(25),
        GIF_RECEIVED(26),
        STICKER_SENT(27),
        STICKER_RECEIVED(28),
        GROUP_ACTIVITY(29),
        VCF_SENT(30),
        VCF_RECEIVED(31),
        ERROR_RECEIVED(32),
        INFO_WARNING(33),
        INFO_SUCCESS(34),
        INFO_GROUP_ACTIVITY(35),
        SERVER_ERROR(36),
        INFO_CALL_ACTIVITY(37),
        RECALL_MESSAGE_SENT(38),
        RECALL_MESSAGE_RECEIVED(39);

        private final int type;
        MessageType(int type) {
            this.type = type;
        }
        public int getType() {
            return type;
        }
    }

    // The first message type name contained in the stored type string decides the view type
    @Override
    public int getItemViewType(int position) {
        // The first name contained in the stored string wins, so the tests run in this fixed
        // order; "IMAGE_SENT" returns 3. A null message gives 0, the DEFAULT id.
        ChatClass chat = messages.get(position);
        if (chat != null) {
            if(messages.get(position).getMessageType().contains(MessageType.IMAGE_SENT.toString())) {
                return MessageType.IMAGE_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.IMAGE_RECEIVED.toString())) {
                return MessageType.IMAGE_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.AUDIO_SENT.toString())) {
                return MessageType.AUDIO_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.AUDIO_RECEIVED.toString())) {
                return MessageType.AUDIO_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.VIDEO_SENT.toString())) {
                return MessageType.VIDEO_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.VIDEO_RECEIVED.toString())) {
                return MessageType.VIDEO_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.PDF_SENT.toString())) {
                return MessageType.PDF_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.PDF_RECEIVED.toString())) {
                return MessageType.PDF_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_WORD_SENT.toString())) {
                return MessageType.OFFICE_WORD_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_WORD_RECEIVED.toString())) {
                return MessageType.OFFICE_WORD_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_EXCEL_SENT.toString())) {
                return MessageType.OFFICE_EXCEL_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_EXCEL_RECEIVED.toString())) {
                return MessageType.OFFICE_EXCEL_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_PPT_SENT.toString())) {
                return MessageType.OFFICE_PPT_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_PPT_RECEIVED.toString())) {
                return MessageType.OFFICE_PPT_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_SENT.toString())) {
                return MessageType.OFFICE_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_RECEIVED.toString())) {
                return MessageType.OFFICE_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.TEXT_SENT.toString())) {
                return MessageType.TEXT_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.TEXT_RECEIVED.toString())) {
                return MessageType.TEXT_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.LINK_SENT.toString())) {
                return MessageType.LINK_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.LINK_RECEIVED.toString())) {
                return MessageType.LINK_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.GIF_SENT.toString())) {
                return MessageType.GIF_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.GIF_RECEIVED.toString())) {
                return MessageType.GIF_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.STICKER_SENT.toString())) {
                return MessageType.STICKER_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.STICKER_RECEIVED.toString())) {
                return MessageType.STICKER_RECEIVED.getType();
            }else if(messages.get(position).getMessageType().contains(MessageType.OTHER_SENT.toString())) {
                return MessageType.OTHER_SENT.getType();
            }else if(messages.get(position).getMessageType().contains(MessageType.OTHER_RECEIVED.toString())) {
                return MessageType.OTHER_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.GIMOJI_SENT.toString())){
                return MessageType.GIMOJI_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.GIMOJI_RECEIVED.toString())){
                return MessageType.GIMOJI_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.VCF_SENT.toString())){
                return MessageType.VCF_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.VCF_RECEIVED.toString())){
                return MessageType.VCF_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.ERROR_RECEIVED.toString())){
                return MessageType.ERROR_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.INFO_WARNING.toString())){
                return MessageType.INFO_WARNING.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.INFO_SUCCESS.toString())){
                return MessageType.INFO_SUCCESS.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.INFO_GROUP_ACTIVITY.toString())){
                return MessageType.INFO_GROUP_ACTIVITY.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.SERVER_ERROR.toString())){
                return MessageType.SERVER_ERROR.getType();
            }else if(messages.get(position).getMessageType().contains(MessageType.INFO_CALL_ACTIVITY.toString())) {
                return MessageType.INFO_CALL_ACTIVITY.getType();
            }else if(messages.get(position).getMessageType().contains("ECALL_MESSAGE")){
                if(messages.get(position).isSent()){
                    return MessageType.RECALL_MESSAGE_SENT.getType();
                }else {
                    return MessageType.RECALL_MESSAGE_RECEIVED.getType();
                }
            }else {
                // Unmatched strings give DEFAULT, which onCreateViewHolder turns into the loading
                // row.
                return MessageType.DEFAULT.getType();
            }
        }
        return 0;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Gives "file-label" for a gimoji whose file name (the part after the last '/') is in the
     * gimoji list, or null.
     */
    public String lookupGimoji(String fileName) {
        // Only the file name after the last '/' is compared, so "a/b/happy.png" matches an entry
        // for "happy.png".
        fileName = fileName.replaceAll(".*/", "");
        // Without a cached list, no bundled gimoji is found, and callers load the value as a URI
        // instead.
        if (ChatUI.cachedJsonArray == null) {
            return null;
        }
        for (int i = 0; i < ChatUI.cachedJsonArray.length(); i++) {
            JSONObject jsonObject = ChatUI.cachedJsonArray.optJSONObject(i);
            // optJSONObject and optString do not throw: non-object entries are skipped, and a
            // missing field reads as "".
            if (jsonObject != null && fileName.equals(jsonObject.optString("file"))) {
                return fileName + "-" + jsonObject.optString("label");
            }
        }
        return null;
    }

    public int getMessageCount() {
        return messages != null ? messages.size() : 0;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions, such as the -1 left by releasePlayer, are ignored.
     */
    public void refreshItem(int position) {
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    /**
     * Called when a clip ends: stops the progress loop, puts the playing row back to idle and
     * releases the player.
     */
    public static void updateProgress(RecyclerViewAdapter adapter) {
        // Read before releasePlayer sets playingIndex to -1, so the refresh reaches the row that
        // was playing.
        int index = adapter.playingIndex;
        if (adapter.progressRunnable != null) {
            adapter.progressHandler.removeCallbacks(adapter.progressRunnable);
        }
        if (adapter.mediaPlayer != null) {
            adapter.releasePlayer();
        }
        // Rebinding that row redraws its audio controls.
        adapter.refreshItem(index);
    }

    /**
     * Returns null for a missing list or an out-of-range position instead of throwing.
     */
    public ChatClass getMessage(int position) {
        ChatClass hMessage = null;
        if (messages != null && position >= 0 && position < messages.size()) {
            hMessage = messages.get(position);
        } //..end-if
        return hMessage;
    } //..end-method

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Re-arms the scroll listener. Call it once the load started by onLoadMore has finished, or no
     * further loads are requested.
     */
    public void clearLoadMoreTriggered() {
        loadMoreTriggered = false;
    }

    /**
     * A null JID becomes "" and is cached under "". Returns the contact's name, or the part before
     * '@' when none is found: "user1@host" with no contact gives "user1".
     */
    public String resolveName(String jid){

        jid = (jid == null) ? "" : jid;
        String user = jid.split("@")[0];
        // Check if already present in map, if not add from  database with map
        if (!contactCache.containsKey(user)) {
            // The lookup receives the full JID but caches under the part before '@', the same key
            // the constructor used.
            contactCache.put(user, contactResolver.getGroupMemberContact(jid));
        } //..end-if
        GimContact fContact = contactCache.get(user);
        return fContact != null ? fContact.getName() : user;
    }

    /**
     * Uses the same cache as resolveName and returns "" when no contact is found.
     */
    public String resolveDesignation(String jid){

        jid = (jid == null) ? "" : jid;
        String user = jid.split("@")[0];
        // Check if already present in map, if not add from  database with map
        if (!contactCache.containsKey(user)) {
            contactCache.put(user, contactResolver.getGroupMemberContact(jid));
        } //..end-if
        GimContact fContact = contactCache.get(user);
        return fContact != null ? fContact.getDesignation() : "";
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Maps view type ids to holder classes and layouts. Several types share a holder class,
        // and the class decides which onBindViewHolder branch runs.
        MessageViewHolder viewHolder;
        if(viewType == MessageType.TEXT_SENT.getType()) {
            viewHolder = new ReplyMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_text_sent, parent, false)
            );
        }else if(viewType == MessageType.TEXT_RECEIVED.getType()) {
            viewHolder = new LinkPreviewMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_text_received, parent, false)
            );
        }else if(viewType == MessageType.IMAGE_RECEIVED.getType()) {
            viewHolder = new ChatViewHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_image_received, parent, false)
            );
        }else if(viewType == MessageType.IMAGE_SENT.getType()) {
            viewHolder = new ImageMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_image_sent, parent, false)
            );
        }else if(viewType == MessageType.PDF_RECEIVED.getType()) {
            viewHolder = new AudioCaptionHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_pdf_received, parent, false)
            );
        }else if(viewType == MessageType.PDF_SENT.getType()) {
            viewHolder = new ImageCaptionHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_pdf_sent, parent, false)
            );
        }else if(viewType == MessageType.AUDIO_RECEIVED.getType()) {
            // Audio, Word, Excel, PowerPoint, office and other files all use the same received and
            // sent file holders with the same two layouts.
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.AUDIO_SENT.getType()) {
            viewHolder = new OtherSentHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.VIDEO_RECEIVED.getType()) {
            viewHolder = new VideoMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_video_received, parent, false)
            );
        }else if(viewType == MessageType.VIDEO_SENT.getType()) {
            viewHolder = new SentVideoMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_video_sent, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_WORD_RECEIVED.getType()) {
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_WORD_SENT.getType()) {
            viewHolder = new OtherSentHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_EXCEL_RECEIVED.getType()) {
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_EXCEL_SENT.getType()) {
            viewHolder = new OtherSentHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_PPT_RECEIVED.getType()) {
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_PPT_SENT.getType()) {
            viewHolder = new OtherSentHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_RECEIVED.getType()) {
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_SENT.getType()) {
            viewHolder = new OtherSentHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.OTHER_RECEIVED.getType()) {
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.OTHER_SENT.getType()) {
            viewHolder = new OtherSentHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.GIMOJI_RECEIVED.getType()) {
            viewHolder = new GimojiReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_gmoji_received, parent, false)
            );
        }else if(viewType == MessageType.GIMOJI_SENT.getType()) {
            viewHolder = new GimojiSentHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_gmoji_sent, parent, false)
            );
        }else if(viewType == MessageType.VCF_SENT.getType()) {
            viewHolder = new ContactMessageHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_vcf_send, parent, false)
            );
        }else if(viewType == MessageType.VCF_RECEIVED.getType()) {
            viewHolder = new SentContactMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_vcf_received, parent, false)
            );
        }else if(viewType == MessageType.ERROR_RECEIVED.getType()) {
            viewHolder = new ErrorReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_error_received, parent, false)
            );
        }else if(viewType == MessageType.INFO_SUCCESS.getType()) {
            viewHolder = new OwnerMessageViewHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_info_success, parent, false)
            );
        }else if(viewType == MessageType.INFO_GROUP_ACTIVITY.getType()) {
            viewHolder = new OwnerMessageViewHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_info_group_activity, parent, false)
            );
        }else if(viewType == MessageType.SERVER_ERROR.getType()) {
            viewHolder = new LinkTextMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_server_error, parent, false)
            );
        }else if(viewType == MessageType.INFO_CALL_ACTIVITY.getType()) {
            viewHolder = new InfoCallHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_info_call_activity, parent, false)
            );
        }else if(viewType == MessageType.RECALL_MESSAGE_SENT.getType()) {
            viewHolder = new RecallSentHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_delete_sent, parent, false)
            );
        }else if(viewType == MessageType.RECALL_MESSAGE_RECEIVED.getType()) {
            viewHolder = new RecallReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_delete_received, parent, false)
            );
        }else {
            // Ids with no branch above, including DEFAULT, LINK, GIF, STICKER, GROUP_ACTIVITY and
            // INFO_WARNING, get the loading layout.
            viewHolder = new LoadingViewHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_new, parent, false)
            );
        } //..end-if
        return viewHolder;
    }

    /**
     * Reads the list directly, not the itemCount field that the scroll listener maintains.
     */
    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }
}
