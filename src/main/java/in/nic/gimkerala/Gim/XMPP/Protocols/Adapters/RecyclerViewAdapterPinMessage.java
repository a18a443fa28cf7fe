/*
 * Renders a list of ChatClass messages in a RecyclerView, picking a layout and holder for each
 * message from the text of its message type and filling each row with the author header, date
 * header, delivery status, tags, reply quote, link preview, media thumbnail, file icon, gimoji or
 * vCard contents. getItemViewType maps a message to a MessageType code, onCreateViewHolder
 * inflates the layout and holder for that code, and onBindViewHolder sets the row state shared by
 * all types, runs one branch for the holder's type, then applies the final owner-area and
 * selection rules. A cache of contacts keyed by the part of a JID before '@' is seeded from the
 * constructor's map, filled lazily from ContactManager and shared by the name helpers. A scroll
 * listener fires a load-more callback guarded by a flag that the owner resets, and tapping a row
 * opens that conversation unless the adapter is read-only.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.URLMetaData;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.BlurTransform;
import app.core.OwnerMessageViewHolder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.OtherReceivedHolder;
import app.core.OtherSentHolder;
import app.core.MessageTypeHelper;
import app.core.AudioCaptionHolder;
import com.bumptech.glide.RequestBuilder;
import app.core.ImageCaptionHolder;
import app.core.RecallReceivedHolder;
import app.core.RecallSentHolder;
import app.core.LinkTextMessageHolder;
import app.core.ChatGroup;
import com.google.gson.Gson;
import app.core.LinkPreviewMessageHolder;
import app.core.ReplyMessageHolder;
import app.core.LinkClickListener;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.SentContactMessageHolder;
import app.core.ContactMessageHolder;
import app.core.VideoMessageHolder;
import app.core.SentVideoMessageHolder;
import com.bumptech.glide.request.RequestOptions;
import app.core.LifecycleListener;
import com.bumptech.glide.load.model.GlideUrl;
import app.core.MessageViewHolder;
import app.core.LoadingViewHolder;
import app.core.ErrorReceivedHolder;
import app.core.GimojiReceivedHolder;
import app.core.GimojiSentHolder;
import app.core.UserSession;
import app.core.AppLogger;
import app.core.ChatViewHolder;
import app.core.ContactManager;
import app.core.ImageMessageHolder;
import app.core.InfoCallHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter works on the caller's list itself: messages is the same object the constructor
 * received, so the caller changes it and must notify the adapter. Holders are reused between rows,
 * which is why onBindViewHolder hides the tag markers and date header and then shows them again
 * only when the bound message needs them.
 */
public class RecyclerViewAdapterPinMessage extends RecyclerView.Adapter<MessageViewHolder> {
    /**
     * Host context used to start activities, as the Glide scope for blurred thumbnails and vCard
     * photos, and to test whether the host is ChatUI before showing the reply popup; inflation
     * uses the parent's context instead.
     */
    public Context context;
    /**
     * Backing list, held by reference; a null list counts as zero items, and a null entry is left
     * as inflated by onBindViewHolder.
     */
    public List<ChatClass> messages;
    /**
     * Optional hook told each time a row view is recycled; it receives nothing that identifies the
     * row.
     */
    public LifecycleListener recycleListener;
    /**
     * When true, the row taps set up in bindAuthorHeader do nothing instead of opening the
     * conversation; it is taken from the constructor's last argument.
     */
    public Boolean isReadOnly=false;

    /**
     * Stores the list and flags, attaches the load-more scroll listener and seeds the contact
     * cache. The RecyclerView must already have its layout manager, because the listener is
     * attached only if that manager is a LinearLayoutManager at this moment; a manager set later,
     * or of another kind, leaves load-more without a trigger.
     */
    public RecyclerViewAdapterPinMessage(Context activity, final List<ChatClass> rowItems, final RecyclerView recyclerView, final Map<String, GimContact> contacts, Boolean isSingleChat) {
        new Handler();
        // Kept by reference, not copied, so both the scroll listener (which reads rowItems) and
        // the binding code see later changes the caller makes to the list.
        this.messages = rowItems;
        context = activity;
        isReadOnly=isSingleChat;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager){
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Trigger rule: with the default threshold of 25, a list of 100 items and a
                    // last visible position of 60 gives 60 + 25 = 85 <= 100, so onLoadMore fires;
                    // at position 80 the sum is 105 and nothing happens. The test runs on every
                    // scroll event, whatever its direction.
                    itemCount = rowItems.size();
                    // When nothing is laid out the last visible position is -1, and -1 + 25 = 24,
                    // so the trigger holds for any list of 24 or more items.
                    lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                    // loadingMore makes the callback fire once per load; nothing in this class
                    // sets it back to false, so the owner must clear it, for example after
                    // appending items, before another load can be requested.
                    if(!loadingMore){
                        if((lastVisiblePosition  + prefetchThreshold) <= itemCount){
                            if (loadMoreListener != null){
                                loadMoreListener.onLoadMore();
                            }
                            // The flag is set even when no listener is registered, so a scroll
                            // that happens before loadMoreListener is assigned still uses up the
                            // trigger until the flag is cleared.
                            loadingMore = true;
                        }
                    }
                }
            });
        }

        // ContactManager is the fallback source for names missing from the cache; getContactName,
        // getContactNameOrBlank and getGroupName all query it.
        contactManager = new ContactManager(context);

        //Create a hashmap referrence
        contactMap = new HashMap<>();

        //Store the user name and contact object to be used in the UI while loading this chat thread
        if (contacts != null && contacts.size() > 0) {
            // Keys are cut to the part before '@', so a bare JID and the same JID with a resource
            // share one key, and whichever entry the map iterates last wins.
            for (Map.Entry<String, GimContact> e : contacts.entrySet()) {
                // A null key, or a key that split turns into an empty array such as a lone '@',
                // throws; the exception is logged and only that entry is skipped, the rest of the
                // map is still copied.
                try {
                    contactMap.put(e.getKey().split("@")[0], e.getValue());
                } catch (Exception ex) {
                    AppLogger.logError(ex.getMessage(), ex);
                }
            }
        }
    }


    /**
     * Snapshot of the list size taken on each scroll event; only the scroll listener writes it.
     */
    public int itemCount;
    /**
     * Last visible adapter position from the layout manager at the latest scroll event; only the
     * scroll listener writes it.
     */
    public int lastVisiblePosition;
    /**
     * True once a load-more trigger has fired; public so the owner can reset it when new items
     * have arrived.
     */
    public boolean loadingMore;
    /**
     * Added to the last visible position in the trigger test, so a larger value raises the sum and
     * makes the condition harder to meet in short lists.
     */
    public int prefetchThreshold = 25;

    /**
     * Callback run from the scroll listener, on the UI thread where RecyclerView delivers scroll
     * events, when the trigger condition is met.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * May stay null; the scroll listener checks for null before calling it.
     */
    public OnLoadMoreListener loadMoreListener;

    public void openChat(ChatClass cc){
        Intent intent = new Intent(context, ChatUI.class);
        if (cc.isGroup()) {
            intent.putExtra("EXTRA_CONTACT_JID", cc.getGroup());
            if (cc.getGroup().contains("@conference") && cc.isGroup() == true) {
                intent.putExtra("IS_GROUP_MESSAGE", "Y");
            }
        } else {
            intent.putExtra("EXTRA_CONTACT_JID", cc.getChatWithJid());
            if (cc.getChatWithJid().contains("@conference")) {
                intent.putExtra("IS_LIST_MESSAGE", "Y");
            }
        }
        // The message id is attached on both paths under EXTRA_CONTACT_SEARCH_ID.
        intent.putExtra("EXTRA_CONTACT_SEARCH_ID", cc.getId());
        context.startActivity(intent);
    }
    /**
     * Shows the owner area, fills the name and second line, and makes the whole row open the
     * conversation. A case-insensitive username match decides whether the current user wrote the
     * message. getGroup() is dereferenced on both paths, so it must not be null.
     */
    public void bindAuthorHeader(MessageViewHolder holder, ChatClass cc) {
        // Every type branch in onBindViewHolder calls this, so the owner area and author view end
        // visible for those rows whatever the earlier new-author rule decided.
        holder.getOwnerArea().setVisibility(View.VISIBLE);
        if(holder.getAuthorView()!=null){
            holder.getAuthorView().setVisibility(View.VISIBLE);
        }
        // For messages by others this variable briefly holds the group name or 'You' before that
        // value is moved into the designation and the contact name takes its place.
        String authorName = "You";
        String authorDesignation;
        // Own message: name 'You'; second line the partner's contact name, blank when unknown, or
        // the group name when getGroup() contains '@conference'.
        if (cc.getAuthorUserName().toLowerCase().equals(UserSession.getUserName().toLowerCase())) {
            authorDesignation = getContactNameOrBlank(cc.getChatWithJid());
            if (cc.getGroup().contains("@conference")) {
                authorDesignation = getGroupName(cc.getGroup());
            }
        } else {
            // Other author: a one-to-one message from a contact known as N shows N over 'You', and
            // in group G shows N over G. An unknown author shows the JID's local part instead of
            // N, for example 'user1'.
            String contactName = getContactName(cc.getAuthorJid());
            if (cc.getGroup().contains("@conference")) {
                authorName = getGroupName(cc.getGroup());
            }
            authorDesignation = authorName;
            authorName = contactName;
        }

        holder.getOwnerName().setText(authorName);
        holder.getDesignationText().setText(authorDesignation);
        // The listener captures this row's message, and binding installs a new one each time, so a
        // reused holder never opens the previous row's chat; isReadOnly is read at tap time, not
        // bind time.
        holder.getMessageRow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isReadOnly) {
                    openChat(cc);
                }
            }
        });
    }
    /**
     * Binds one row in three stages: the shared header, tag and status state, one type-specific
     * branch inside the labelled block, and then the owner-area and selection rules at the end,
     * which override what came before.
     */
    @Override
    public void onBindViewHolder( MessageViewHolder holder, int position) {
        if (holder instanceof MessageViewHolder) {
            // A null entry gets view type 0 and the fallback holder; returning here leaves that
            // holder exactly as inflated.
            if (messages == null || messages.get(position) == null) {
                return;
            }
            final ChatClass cc = messages.get(position);
            // MessageWrapper parses the raw message body once; its response type, reply fields,
            // link metadata, file info, description and thumbnail drive most of the branches
            // below.
            final MessageWrapper mw = new MessageWrapper(cc.getMessage());
            boolean isNewAuthor = true;
            boolean isNewDate = true;
            // Grouping compares with the previous entry: for entries by A, A and B on one date,
            // row 0 gets the date header and author, row 1 neither, row 2 only the author. The
            // previous entry must be non-null here, unlike the one being bound.
            if (position != 0) {
                final ChatClass previous = messages.get(position - 1);
                isNewAuthor = !cc.getAuthorUserName().equals(previous.getAuthorUserName());
                isNewDate = !cc.getDateOnly().equals(previous.getDateOnly());
            }
            // A date change always opens a new author block, so the first message of each day
            // repeats the author even if the same person wrote the message before it.
            if (isNewDate) {
                isNewAuthor = true;
            }
            if (isNewDate) {
                holder.getDateHeader().setVisibility(View.VISIBLE);
                holder.getDateText().setText(cc.getDateOnly());
            } else {
                holder.getDateHeader().setVisibility(View.GONE);
            }
            // The owner area is hidden for repeated authors and for the user's own messages in a
            // chat whose partner JID contains '@conference.'; list messages count as new authors.
            // Branches below that call bindAuthorHeader make it visible again, so this rule
            // decides alone only for holders no branch matches.
            if ((isNewAuthor || mw.isListMessage()) && (cc.getChatWithJid() == null || !cc.getChatWithJid().contains("@conference.")
                    || cc.getAuthorJid() == null || !cc.getAuthorJid().equalsIgnoreCase(UserSession.getJid()))) {
                holder.getOwnerArea().setVisibility(View.VISIBLE);
            } else {
                holder.getOwnerArea().setVisibility(View.GONE);
            }
            // All three tag markers are hidden first because holders are reused; the loop then
            // shows those named in the comma-separated tag text. Matching is exact, so 'I,D' shows
            // the info and deleted markers while ' D' with a leading space shows nothing.
            holder.getTagInfo().setVisibility(View.GONE);
            holder.getTagCall().setVisibility(View.GONE);
            holder.getTagDeleted().setVisibility(View.GONE);
            if (cc.getMessageTags() != null && !cc.getMessageTags().isEmpty()) {
                String[] tags = cc.getMessageTags().split(",");
                for (final String t : tags) {
                    if (t.equals("I")) {
                        holder.getTagInfo().setVisibility(View.VISIBLE);
                    } else if (t.equals("C")) {
                        holder.getTagCall().setVisibility(View.VISIBLE);
                    } else if (t.equals("D")) {
                        holder.getTagDeleted().setVisibility(View.VISIBLE);
                    }
                }
            }
            // Icon precedence follows statement order, later checks replacing earlier ones. List
            // messages use only the sender ack: 'Y' gives delivered, and an 'E' anywhere in the
            // text then switches to undelivered, so 'YE' ends undelivered.
            if (cc.isList()) {
                if (cc.getSent_ackYN() != null) {
                    if (cc.getSent_ackYN().toUpperCase(Locale.ENGLISH).contains("Y")) {
                        holder.getStatusIcon().setImageResource(R.drawable.ic_message_delivered);
                    }
                    if (cc.getSent_ackYN().toUpperCase(Locale.ENGLISH).contains("E")) {
                        holder.getStatusIcon().setImageResource(R.drawable.ic_message_undelivered);
                    }
                }
            } else {
                // Other messages: sender ack 'Y' gives delivered, 'E' or 'N' undelivered; a
                // receiver ack 'Y' then gives received and a read flag 'Y' gives read. Sender 'Y',
                // receiver 'Y' and read 'Y' end with the read icon. Tests use contains on
                // upper-cased text, so 'y' counts too.
                if (cc.getSent_ackYN() != null) {
                    if (cc.getSent_ackYN().toUpperCase(Locale.ENGLISH).contains("Y")) {
                        holder.getStatusIcon().setImageResource(R.drawable.ic_message_delivered);
                    }
                    if (cc.getSent_ackYN().toUpperCase(Locale.ENGLISH).contains("E") || cc.getSent_ackYN().toUpperCase(Locale.ENGLISH).contains("N")) {
                        holder.getStatusIcon().setImageResource(R.drawable.ic_message_undelivered);
                    }
                }
                if (cc.getReceiver_ackYN() != null && cc.getReceiver_ackYN().toUpperCase(Locale.ENGLISH).contains("Y")) {
                    holder.getStatusIcon().setImageResource(R.drawable.ic_message_received);
                }
                if (cc.getReceiver_readYN() != null && cc.getReceiver_readYN().toUpperCase(Locale.ENGLISH).contains("Y")) {
                    holder.getStatusIcon().setImageResource(R.drawable.ic_message_read);
                }
            }

            // Only messages the user sent show the status icon; the image above is still chosen
            // for received messages but stays hidden.
            if (cc.isSent()) {
                holder.getStatusIcon().setVisibility(View.VISIBLE);
            } else {
                holder.getStatusIcon().setVisibility(View.GONE);
            }

            // Every type branch later calls bindAuthorHeader, which overwrites both texts, so
            // these values remain only for holders that match no branch.
            String authorName = "You";
            String authorDesignation = "";
            if (!cc.getAuthorUserName().toLowerCase().equals(UserSession.getUserName().toLowerCase())) {
                authorName = getContactName(cc.getAuthorJid());
                authorDesignation = getContactNameOrBlank(cc.getAuthorJid());
            }
            holder.getOwnerName().setText(authorName);
            holder.getDesignationText().setText(authorDesignation);
            // Forwarded messages get a visible label with the forward icon drawn on its left; that
            // drawable is set only from API 21 on.
            boolean isForwarded = mw.getResponseType() == MessageWrapper.WrapperType.FORWARD;
            if (isForwarded) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    holder.getForwardedText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forward, 0, 0, 0);
                }
                holder.getForwardedText().setVisibility(View.VISIBLE);
                holder.getForwardedText().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChatUi = context instanceof ChatUI;
                    }
                });
            } else {
                holder.getForwardedText().setVisibility(View.GONE);
            }

            // The reply view, when the layout has one, opens ChatUI's forward-or-reply popup for
            // this message; hosted in any other activity the tap does nothing.
            if (holder.getReplyView() != null) {
                holder.getReplyView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof ChatUI) {
                            ((ChatUI) context).showForwardOrReplyPopup(cc);
                        }
                    }
                });
            }

            // The time text comes preformatted from the message.
            final String time = cc.getDatetime_str();
            holder.getTimeText().setText(time);
            // getBroadcastYND and getStarYN are compared with equals directly, so both must be
            // non-null; only the exact value 'Y' shows each icon.
            if (cc.getBroadcastYND().equals("Y")) {
                holder.getBroadcastIcon().setVisibility(View.VISIBLE);
            } else {
                holder.getBroadcastIcon().setVisibility(View.GONE);
            }
            if (cc.getStarYN().equals("Y")) {
                holder.getStarIcon().setVisibility(View.VISIBLE);
            } else {
                holder.getStarIcon().setVisibility(View.GONE);
            }

            // List messages get a white container, a bordered row and a header built from the list
            // author fields instead of the usual bubble background.
            if (mw.isListMessage()) {
                holder.getMessageContainer().setBackgroundResource(R.color.white);
                holder.getMessageRow().setBackgroundResource(R.drawable.border_top_bottom_e);
                holder.getOwnerArea().setBackgroundResource(R.drawable.author_list);
                // getListAuthorEmail and UserSession.getEmail are lower-cased without a null
                // check, so both must be set. With author X, designation D and office O the header
                // reads 'List message  from X (D, O)', or 'List message  by You' when the emails
                // match.
                String subjectHeader = "from " + mw.getListAuthor() + " (" + mw.getListAuthorDesignation() + ", " + mw.getListOffice() + ")";
                String headerText = "List message" + "  " + (mw.getListAuthorEmail().toLowerCase().equals(UserSession.getEmail().toLowerCase()) ? "by You" : subjectHeader);
                String dateString = "";
                // The header fills the group_message_author format string with an empty date part.
                // Newlines become <br> before Html.fromHtml because HTML folds plain line breaks;
                // FROM_HTML_MODE_LEGACY is used from API 24 and the one-argument form before.
                // bindAuthorHeader later replaces this text in every type branch.
                String authorInfo = String.format(GIMApplication.getInstance().getString(R.string.group_message_author), headerText, dateString);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    holder.getOwnerName().setText(Html.fromHtml(authorInfo.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));

                } else {
                    holder.getOwnerName().setText(Html.fromHtml(authorInfo.replace("\n", "<br>")));
                }

            } else {
                final RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.blues);
                options.error(R.drawable.blues);
                // Sent messages get the right-rounded bubble and received ones the left-rounded
                // bubble, except info, error, call-activity, server-error and gimoji types, whose
                // container background is left as it was. The test is contains on the type text,
                // so any type text holding one of those names is exempt.
                if (cc.isSent()) {
                    if (!cc.getMessageType().contains(MessageType.INFO_SUCCESS.toString()) &&
                            !cc.getMessageType().contains(MessageType.INFO_GROUP_ACTIVITY.toString()) &&
                            !cc.getMessageType().contains(MessageType.ERROR_RECEIVED.toString()) &&
                            !cc.getMessageType().contains(MessageType.INFO_CALL_ACTIVITY.toString()) &&
                            !cc.getMessageType().contains(MessageType.SERVER_ERROR.toString()) &&
                            !cc.getMessageType().contains(MessageType.GIMOJI_SENT.toString()) &&
                            !cc.getMessageType().contains(MessageType.GIMOJI_RECEIVED.toString())) {
                        holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_right_new);
                    }

                    // The row backgrounds set in this block are replaced at the end of the method
                    // by the selection background.
                    holder.getMessageRow().setBackgroundResource(R.color.white);
                    holder.getOwnerArea().setBackgroundResource(R.drawable.author_list);
                } else {
                    if (!cc.getMessageType().contains(MessageType.INFO_SUCCESS.toString()) &&
                            !cc.getMessageType().contains(MessageType.INFO_GROUP_ACTIVITY.toString()) &&
                            !cc.getMessageType().contains(MessageType.ERROR_RECEIVED.toString()) &&
                            !cc.getMessageType().contains(MessageType.INFO_CALL_ACTIVITY.toString()) &&
                            !cc.getMessageType().contains(MessageType.SERVER_ERROR.toString()) &&
                            !cc.getMessageType().contains(MessageType.GIMOJI_SENT.toString()) &&
                            !cc.getMessageType().contains(MessageType.GIMOJI_RECEIVED.toString())) {
                        holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_left_new);
                    }
                    holder.getMessageRow().setBackgroundResource(R.color.white);
                }
            }

            //BIND DATA
            // "break bind" skips the rest of the type-specific binding and continues with the common row state below
            bind:
            if (holder instanceof LinkPreviewMessageHolder) {
                // Received text messages (TEXT_RECEIVED) use this holder. The body is shown as
                // HTML with newlines turned into <br>, a null body becomes empty text, and
                // setupLinkViews is run after the text is set.
                bindAuthorHeader(holder, cc);
                String txtMessage = mw.getMessage();
                if (txtMessage == null) {
                    txtMessage = "";
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    ((LinkPreviewMessageHolder) holder).getMessageText().setText(Html.fromHtml(txtMessage.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    ((LinkPreviewMessageHolder) holder).setupLinkViews((LinkPreviewMessageHolder) holder);
                } else {
                    ((LinkPreviewMessageHolder) holder).getMessageText().setText(Html.fromHtml(txtMessage.replace("\n", "<br>")));
                    ((LinkPreviewMessageHolder) holder).setupLinkViews((LinkPreviewMessageHolder) holder);
                }

                // Link metadata travels as Base64 (NO_WRAP) text of a JSON URLMetaData; it is
                // decoded and parsed with Gson on every bind, and no catch surrounds these two
                // calls, so malformed metadata throws out of onBindViewHolder.
                if (mw.getLinkMetadata() != null && !mw.getLinkMetadata().isEmpty()) {
                    String decodedString = new String(Base64.decode(mw.getLinkMetadata(), Base64.NO_WRAP));
                    URLMetaData meta = (new Gson()).fromJson(decodedString, URLMetaData.class);
                    ((LinkPreviewMessageHolder) holder).getLinkPreview().setDefaultClickListener(false);
                    ((LinkPreviewMessageHolder) holder).getLinkPreview().setClickListener(new LinkClickListener() {
                        // The preview's default click is disabled and replaced by this listener,
                        // which returns at once while isLinkClicksBlocked is true.
                        @Override
                        public void onLinkClick(View view, URLMetaData openMetaData) {
                            if (isLinkClicksBlocked) {
                                return;
                            }
                            try {
                                // The URL opens through ACTION_VIEW; a null URL, or no app to
                                // handle it, throws inside the try and is only logged.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openMetaData.getUrl()));
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                AppLogger.logError(ex.getMessage(), ex);
                            }
                        }
                    });

                    ((LinkPreviewMessageHolder) holder).getLinkPreview().setLinkFromMeta(meta);
                    ((LinkPreviewMessageHolder) holder).getLinkPreview().setVisibility(View.VISIBLE);
                } else {
                    ((LinkPreviewMessageHolder) holder).getLinkPreview().setVisibility(View.GONE);
                }
                // Reply handling: non-replies hide the reply view and leave the branch, replies
                // without an original message leave it too, and only replies with an original go
                // on to build the quoted title and preview.
                if (mw.getResponseType() != MessageWrapper.WrapperType.REPLY) {
                    ((LinkPreviewMessageHolder) holder).getReplyView().setVisibility(View.GONE);
                    break bind;
                } else if (mw.isHasOriginalMessage()) {
                    ((LinkPreviewMessageHolder) holder).getReplyView().setVisibility(View.VISIBLE);
                    ((LinkPreviewMessageHolder) holder).getReplyView().setVisibility(View.VISIBLE);
                } else {
                    break bind;
                }
                // A quoted message containing the download API path is cut to its last '/'
                // segment, so one ending in '/abc.pdf' becomes 'abc.pdf'.
                String originalReplyMessage = mw.getOriginalMessage();
                if(originalReplyMessage.contains("/v1/api/download/")){
                    if(originalReplyMessage.contains("/")){
                        String [] tokens = originalReplyMessage.split("/");
                        originalReplyMessage = tokens[tokens.length - 1];
                    }
                }
                // Quoted media is labelled from the type MessageTypeHelper parses from the
                // original: IMAGE, VIDEO, AUDIO, GIMOJI and VCF prefixes get their own word, a
                // TEXT prefix keeps the text, and any other type reads 'File'.
                if (mw.getOriginalMessageContentType() == MessageWrapper.ContentType.MEDIA) {
                    String msgTypeTag = MessageTypeHelper.parse(mw.getOriginalMessage(), true).toString();
                    if (msgTypeTag.startsWith("IMAGE")) {
                        originalReplyMessage = "Image";
                    } else if (msgTypeTag.startsWith("VIDEO")) {
                        originalReplyMessage = "Video";
                    } else if (msgTypeTag.startsWith("AUDIO")) {
                        originalReplyMessage = "Audio";
                    } else if (msgTypeTag.startsWith("GIMOJI")) {
                        originalReplyMessage = "GIMOJI";
                    } else if (msgTypeTag.startsWith("VCF")) {
                        originalReplyMessage = "Contact";
                    } else if (!msgTypeTag.startsWith("TEXT")) {
                        originalReplyMessage = "File";
                    }
                }
                // Quoted author: the wrapper's author name, plus ', ' and its designation when
                // present, is preferred. Otherwise a JID-style author is looked up; an unknown JID
                // with local part 'user1' gives 'user1' from getContactName and nothing from the
                // blank lookup, so 'user1,'.
                String originalReplyAuthor = mw.getOriginalMessageAuthor();
                if(mw.getAuthorName()!=null && !mw.getAuthorName().isEmpty()){
                    originalReplyAuthor = mw.getAuthorName();
                    if(mw.getAuthorDesignation()!=null && !mw.getAuthorDesignation().isEmpty()){
                        originalReplyAuthor = originalReplyAuthor + ", "+mw.getAuthorDesignation();
                    }
                }else if (originalReplyAuthor != null) {
                    if(originalReplyAuthor.contains("@")){
                        String authorName1 = getContactName(originalReplyAuthor);
                        if(authorName1!=null && !authorName1.isEmpty()){
                            originalReplyAuthor = authorName1 +","+getContactNameOrBlank(originalReplyAuthor);
                        }else {
                            // This fallback runs only when getContactName returns an empty string,
                            // that is when the JID's local part is empty and no contact is cached
                            // under the empty key.
                            String tokens[] = originalReplyAuthor.split("@");
                            originalReplyAuthor = tokens[0];
                        }
                    }
                }
                // An author starting with the prefix tested here is shown as 'List Message'
                // instead of its name.
                if (originalReplyAuthor != null && originalReplyAuthor.startsWith("lbot-nic.in")) {
                    originalReplyAuthor = "List Message";
                }
                // Title layout: author on the first line and the quoted text on a smaller second
                // line, for example 'N<br/><small>Image</small>'.
                originalReplyAuthor = originalReplyAuthor + "<br/><small>" + originalReplyMessage + "</small>";
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    ((LinkPreviewMessageHolder) holder).getReplyTitle().setText(Html.fromHtml(originalReplyAuthor.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    ((LinkPreviewMessageHolder) holder).getReplyTitle().setText(Html.fromHtml(originalReplyAuthor.replace("\n", "<br>")));
                }
                // The preview image is considered only when the original's content type is known
                // and is MEDIA; a known non-media type hides it.
                if (!mw.isHasOriginalMessageContentType()) {
                    break bind;
                }
                if (mw.getOriginalMessageContentType() != MessageWrapper.ContentType.MEDIA) {
                    ((LinkPreviewMessageHolder) holder).getPreviewImage().setVisibility(View.GONE);
                    break bind;
                }
                // Image originals show a thumbnail decoded from the Base64 metadata with flag 0
                // (DEFAULT); without metadata the branch ends here.
                if (MessageTypeHelper.parse(mw.getOriginalMessage(), true).toString().startsWith("IMAGE")) {
                    if (!mw.isHasOriginalMessageMetaData()) {
                        break bind;
                    }
                    ((LinkPreviewMessageHolder) holder).getPreviewImage().setVisibility(View.VISIBLE);
                    // Glide is scoped to the application here, so the load is not tied to the host
                    // activity's lifecycle.
                    Glide.with(GIMApplication.getInstance())
                            .load(Base64.decode(mw.getOriginalMessageMetaData(), 0))
                            .into(((LinkPreviewMessageHolder) holder).getPreviewImage());
                } else if (MessageTypeHelper.parse(mw.getOriginalMessage(), true).toString().startsWith("GIMOJI")) {

                    ((LinkPreviewMessageHolder) holder).getPreviewImage().setVisibility(View.VISIBLE);
                    ((LinkPreviewMessageHolder) holder).getReplyTitle().setText("");
                    // Gimoji originals clear the reply title and load the metadata as a URI; a
                    // load error is logged. Any other media type hides the preview.
                    try {
                        Glide.with(GIMApplication.getInstance())
                                .load(Uri.parse(mw.getOriginalMessageMetaData()))
                                .into(((LinkPreviewMessageHolder) holder).getPreviewImage());
                    } catch (Exception ex) {
                        AppLogger.logError(ex.getMessage(), ex);
                    }
                } else {
                    ((LinkPreviewMessageHolder) holder).getPreviewImage().setVisibility(View.GONE);
                }
            } else if(holder instanceof ReplyMessageHolder){
                // Sent text messages (TEXT_SENT) use this holder; the steps mirror the
                // received-text branch above, with the body going to the description text.
                String txtMessage = mw.getMessage();
                bindAuthorHeader(holder, cc);
                if (txtMessage == null) {
                    txtMessage = "";
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ((ReplyMessageHolder) holder).getDescriptionText().setText(Html.fromHtml(txtMessage.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    ((ReplyMessageHolder) holder).setupLinkViews((ReplyMessageHolder) holder);
                } else {
                    ((ReplyMessageHolder) holder).getDescriptionText().setText(Html.fromHtml(txtMessage.replace("\n", "<br>")));
                    ((ReplyMessageHolder) holder).setupLinkViews((ReplyMessageHolder) holder);
                }

                // Same Base64-JSON link metadata decoding and the same blocked-click rule as the
                // received-text branch.
                if (mw.getLinkMetadata() != null && !mw.getLinkMetadata().isEmpty()) {
                    String decodedString = new String(Base64.decode(mw.getLinkMetadata(), Base64.NO_WRAP));
                    URLMetaData meta = (new Gson()).fromJson(decodedString, URLMetaData.class);
                    ((ReplyMessageHolder) holder).getLinkPreview().setDefaultClickListener(false);
                    ((ReplyMessageHolder) holder).getLinkPreview().setClickListener(new LinkClickListener() {
                        @Override
                        public void onLinkClick(View view, URLMetaData openMetaData) {
                            if (isLinkClicksBlocked) {
                                return;
                            }
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openMetaData.getUrl()));
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                AppLogger.logError(ex.getMessage(), ex);
                            }
                        }
                    });

                    ((ReplyMessageHolder) holder).getLinkPreview().setLinkFromMeta(meta);
                    ((ReplyMessageHolder) holder).getLinkPreview().setVisibility(View.VISIBLE);
                } else {
                    ((ReplyMessageHolder) holder).getLinkPreview().setVisibility(View.GONE);
                }


                // Unlike the received-text branch, the reply view is shown as soon as the message
                // is a reply, before the original-message check.
                if (mw.getResponseType() != MessageWrapper.WrapperType.REPLY) {
                    ((ReplyMessageHolder) holder).getReplyView().setVisibility(View.GONE);
                    break bind;
                } else {
                    ((ReplyMessageHolder) holder).getReplyView().setVisibility(View.VISIBLE);
                }
                if (mw.isHasOriginalMessage()) {
                    ((ReplyMessageHolder) holder).getReplyView().setVisibility(View.VISIBLE);
                } else {
                    break bind;
                }
                // Same shortening of quoted download links to their last path segment as above.
                String originalReplyMessage = mw.getOriginalMessage();
                if(originalReplyMessage.contains("/v1/api/download/")){
                    if(originalReplyMessage.contains("/")){
                        String [] tokens = originalReplyMessage.split("/");
                        originalReplyMessage = tokens[tokens.length - 1];
                    }
                }
                if (mw.getOriginalMessageContentType() == MessageWrapper.ContentType.MEDIA) {
                    String msgTypeTag = MessageTypeHelper.parse(mw.getOriginalMessage(), true).toString();
                    if (msgTypeTag.startsWith("IMAGE")) {
                        originalReplyMessage = "Image";
                    } else if (msgTypeTag.startsWith("VIDEO")) {
                        originalReplyMessage = "Video";
                    } else if (msgTypeTag.startsWith("AUDIO")) {
                        originalReplyMessage = "Audio";
                    } else if (msgTypeTag.startsWith("GIMOJI")) {
                        originalReplyMessage = "GIMOJI";
                    } else if (msgTypeTag.startsWith("VCF")) {
                        originalReplyMessage = "Contact";
                    } else if (!msgTypeTag.startsWith("TEXT")) {
                        originalReplyMessage = "File ";
                    }
                }
                // Quoted author resolution follows the same order as the received-text branch:
                // wrapper name and designation, then cached contact lookup, then the JID's local
                // part.
                String originalReplyAuthor = mw.getOriginalMessageAuthor();
                if(mw.getAuthorName()!=null && !mw.getAuthorName().isEmpty()){
                    originalReplyAuthor = mw.getAuthorName();
                    if(mw.getAuthorDesignation()!=null && !mw.getAuthorDesignation().isEmpty()){
                        originalReplyAuthor = originalReplyAuthor + ", "+mw.getAuthorDesignation();
                    }
                }else if (originalReplyAuthor != null) {
                    if(originalReplyAuthor.contains("@")){
                        String replyAuthorName = getContactName(originalReplyAuthor);
                        if(replyAuthorName!=null && !replyAuthorName.isEmpty()){
                            originalReplyAuthor = replyAuthorName +","+getContactNameOrBlank(originalReplyAuthor);
                        }else {
                            String tokens[] = originalReplyAuthor.split("@");
                            originalReplyAuthor = tokens[0];
                        }
                    }
                }
                if (originalReplyAuthor != null && originalReplyAuthor.startsWith("lbot-nic.in")) {
                    originalReplyAuthor = "List Message";
                }
                originalReplyAuthor = originalReplyAuthor + "<br/><small>" + originalReplyMessage + "</small>";
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    ((ReplyMessageHolder) holder).getReplyTitle().setText(Html.fromHtml(originalReplyAuthor.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    ((ReplyMessageHolder) holder).getReplyTitle().setText(Html.fromHtml(originalReplyAuthor.replace("\n", "<br>")));
                }
                // Preview rules match the received-text branch: a Base64 thumbnail for image
                // originals, the metadata URI for gimoji originals, hidden for anything else.
                if (!mw.isHasOriginalMessageContentType()) {
                    break bind;
                }
                if (mw.getOriginalMessageContentType() != MessageWrapper.ContentType.MEDIA) {
                    ((ReplyMessageHolder) holder).getPreviewImage().setVisibility(View.GONE);
                    break bind;
                }
                if (MessageTypeHelper.parse(mw.getOriginalMessage(), true).toString().startsWith("IMAGE")) {
                    if (!mw.isHasOriginalMessageMetaData()) {
                        break bind;
                    }
                    ((ReplyMessageHolder) holder).getPreviewImage().setVisibility(View.VISIBLE);
                    Glide.with(GIMApplication.getInstance())
                            .load(Base64.decode(mw.getOriginalMessageMetaData(), 0))
                            .into(((ReplyMessageHolder) holder).getPreviewImage());
                } else if (MessageTypeHelper.parse(mw.getOriginalMessage(), true).toString().startsWith("GIMOJI")) {

                    ((ReplyMessageHolder) holder).getPreviewImage().setVisibility(View.VISIBLE);
                    ((ReplyMessageHolder) holder).getReplyTitle().setText("");
                    try {
                        Glide.with(GIMApplication.getInstance())
                                .load(Uri.parse(mw.getOriginalMessageMetaData()))
                                .into(((ReplyMessageHolder) holder).getPreviewImage());
                    } catch (Exception ex) {
                        AppLogger.logError(ex.getMessage(), ex);
                    }
                } else {
                    ((ReplyMessageHolder) holder).getPreviewImage().setVisibility(View.GONE);
                }
            } else if (holder instanceof ChatViewHolder) {
                // Received images (IMAGE_RECEIVED). File info is newline-separated and only its
                // first line is shown as the size; the remarks text shows the media description
                // and is hidden when blank. getMediaDescription is dereferenced without a null
                // check whenever file info is present.
                bindAuthorHeader(holder, cc);
                if (mw.getFileInfo() != null && !mw.getFileInfo().trim().isEmpty()) {
                    ((ChatViewHolder) holder).getFileInfoArea().setVisibility(View.VISIBLE);
                    String[] fileInfo = mw.getFileInfo().split("\n");
                    ((ChatViewHolder) holder).getSizeText().setText(fileInfo[0]);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        ((ChatViewHolder) holder).getRemarksText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        ((ChatViewHolder) holder).getRemarksText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>")));
                    }

                    if (mw.getMediaDescription().trim().isEmpty()) {
                        ((ChatViewHolder) holder).getRemarksText().setVisibility(View.GONE);
                    } else {
                        ((ChatViewHolder) holder).getRemarksText().setVisibility(View.VISIBLE);
                    }
                } else {
                    ((ChatViewHolder) holder).getFileInfoArea().setVisibility(View.GONE);
                }

                // Preview source depends on the local file: missing and downloading loads the
                // remote attachment, missing otherwise shows a blurred Base64 thumbnail or the
                // blured drawable, and present loads the local file. A null path shows the blured
                // drawable; file controls end hidden in every case.
                String attachmentPath = cc.getAttachmentPath();
                if (attachmentPath != null) {
                    File localfile = new File(attachmentPath);
                    if (!localfile.exists()) {
                        if (cc.getFiledownloadStatusString() != null) {
                            if (cc.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {
                                RequestOptions ph = new RequestOptions();
                                ph.placeholder(R.drawable.ph);
                                ph.error(R.drawable.ph);
                                // Remote and local loads center-crop, round corners by 12 px and
                                // are resized to 300 by 300 px before display.
                                RequestBuilder<Drawable> reqb = Glide.with(GIMApplication.getInstance())
                                        .load(cc.getAttachmentPathRemote())
                                        .transform(new
                                                CenterCrop(), new RoundedCorners(
                                                12));
                                reqb = reqb.override(300, 300);
                                reqb.into(((ChatViewHolder) holder).getPreviewImage());
                            } else {
                                // Thumbnail bytes are decoded with flag 2 (NO_WRAP) and blurred
                                // with BlurTransform(2, 2); a null or empty thumbnail shows the
                                // static blured drawable instead.
                                if (mw.getThumbNail() == null || mw.getThumbNail().isEmpty()) {
                                    ((ChatViewHolder) holder).getPreviewImage().setImageResource(R.drawable.blured);
                                } else {
                                    RequestBuilder<Drawable> reqb = Glide.with(context)
                                            .load(Base64.decode(mw.getThumbNail(), 2))
                                            .placeholder(R.drawable.blured)
                                            .transform(new
                                                    CenterCrop(), new RoundedCorners(12));
                                    reqb = reqb.override(300, 300);
                                    BlurTransform blurTransform = new BlurTransform(2, 2);
                                    reqb.apply(RequestOptions.bitmapTransform(blurTransform))
                                            .into(((ChatViewHolder) holder).getPreviewImage());
                                }
                            }
                        } else {
                            if (mw.getThumbNail() == null || mw.getThumbNail().isEmpty()) {
                                ((ChatViewHolder) holder).getPreviewImage().setImageResource(R.drawable.blured);
                            } else {

                                RequestBuilder<Drawable> reqb = Glide.with(context)
                                        .load(Base64.decode(mw.getThumbNail(), 2))
                                        .placeholder(R.drawable.blured)
                                        .transform(new
                                                CenterCrop(), new RoundedCorners(12));
                                reqb = reqb.override(300, 300);
                                BlurTransform blurTransform = new BlurTransform(2, 2);
                                reqb.apply(RequestOptions.bitmapTransform(blurTransform))
                                        .into(((ChatViewHolder) holder).getPreviewImage());
                            }
                        }

                    } else {
                        // Uri.fromFile turns the path into a file URI, so the local copy is read
                        // straight from storage.
                        Uri myUri = Uri.fromFile(new File(attachmentPath));
                        if (myUri != null) {
                            RequestOptions ph = new RequestOptions();
                            ph.placeholder(R.drawable.ph);
                            ph.error(R.drawable.ph);

                            RequestBuilder<Drawable> reqb = Glide.with(GIMApplication.getInstance())
                                    .load(myUri)
                                    .transform(new
                                            CenterCrop(), new RoundedCorners(
                                            12));
                            reqb = reqb.override(300, 300);
                            reqb.into(((ChatViewHolder) holder).getPreviewImage());
                        }
                    }
                } else {
                    ((ChatViewHolder) holder).getPreviewImage().setImageResource(R.drawable.blured);
                }
                ((ChatViewHolder) holder).getFileControls().setVisibility(View.GONE);

            } else if (holder instanceof ImageMessageHolder) {
                // Sent images (IMAGE_SENT). File info handling matches the received-image branch;
                // the preview is the local file when it exists and the blured drawable when it
                // does not, with no remote or thumbnail fallback.
                bindAuthorHeader(holder, cc);

                if (mw.getFileInfo() != null && !mw.getFileInfo().trim().isEmpty()) {
                    ((ImageMessageHolder) holder).getFileInfoArea().setVisibility(View.VISIBLE);
                    String[] fileInfo = mw.getFileInfo().split("\n");
                    ((ImageMessageHolder) holder).getSizeText().setText(fileInfo[0]);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        ((ImageMessageHolder) holder).getRemarksText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        ((ImageMessageHolder) holder).getRemarksText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>")));
                    }

                    if (mw.getMediaDescription().trim().isEmpty()) {
                        ((ImageMessageHolder) holder).getRemarksText().setVisibility(View.GONE);
                    } else {
                        ((ImageMessageHolder) holder).getRemarksText().setVisibility(View.VISIBLE);
                    }
                } else {
                    ((ImageMessageHolder) holder).getFileInfoArea().setVisibility(View.GONE);
                }

                String attachmentPath = cc.getAttachmentPath();
                if (attachmentPath != null) {
                    // fileName is the text after the last '/': '/data/x/a.jpg' gives 'a.jpg', and
                    // a path with no '/' is used whole because lastIndexOf returns -1 and the
                    // substring starts at 0.
                    String fileName = attachmentPath.substring(attachmentPath.lastIndexOf('/') + 1);
                    File localfile = new File(attachmentPath);
                    if (!localfile.exists()) {
                        ((ImageMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.blured);
                    } else {
                        Uri myUri = Uri.fromFile(new File(attachmentPath));
                        if (myUri != null) {
                            RequestOptions ph = new RequestOptions();
                            ph.placeholder(R.drawable.ph);
                            ph.error(R.drawable.ph);

                            RequestBuilder<Drawable> reqb = Glide.with(GIMApplication.getInstance())
                                    .load(myUri)
                                    .transform(new
                                            CenterCrop(), new RoundedCorners(
                                            12));
                            reqb = reqb.override(300, 300);
                            reqb.into(((ImageMessageHolder) holder).getPreviewImage());
                        }
                    }
                }

                ((ImageMessageHolder) holder).getFileControls().setVisibility(View.GONE);

            } else if (holder instanceof OtherSentHolder) {
                // Sent audio, Office documents and other files share this holder. The caption
                // container appears only for a non-blank description, and the bubble is set to the
                // right-rounded shape here whatever the type exemptions above chose.
                bindAuthorHeader(holder, cc);
                ((OtherSentHolder) holder).getFileControls().setVisibility(View.VISIBLE);
                if (mw.getMediaDescription() != null) {
                    if (mw.getMediaDescription().trim().isEmpty()) {
                        ((OtherSentHolder) holder).getCaptionContainer().setVisibility(View.GONE);
                    } else {
                        ((OtherSentHolder) holder).getCaptionContainer().setVisibility(View.VISIBLE);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            ((OtherSentHolder) holder).getDescriptionText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            ((OtherSentHolder) holder).getDescriptionText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>")));
                        }
                    }
                } else {
                    ((OtherSentHolder) holder).getCaptionContainer().setVisibility(View.GONE);
                }
                holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_right_new);
                // A null path puts the raw message text in the file-name field. A missing file
                // shows the warning icon and the path's last segment as the name.
                String attachmentPath = cc.getAttachmentPath();
                if (attachmentPath != null) {
                    String fileName = attachmentPath.substring(attachmentPath.lastIndexOf('/') + 1);
                    File localfile = new File(attachmentPath);
                    if (!localfile.exists()) {
                        ((OtherSentHolder) holder).getFileIcon().setImageResource(R.drawable.gim_warning);
                        ((OtherSentHolder) holder).getFileNameText().setText(localfile.getName());
                    } else {
                        Uri myUri = Uri.fromFile(new File(attachmentPath));
                        // Icons are tried in order Word, PDF, Excel, PowerPoint, video, audio,
                        // then a generic document icon, comparing lower-cased names so
                        // 'REPORT.PDF' gets the PDF icon; Locale.ENGLISH keeps this independent of
                        // the device language. Audio also shows the progress bar and text and
                        // hides file controls, and its cleared name is replaced by the file name
                        // after the chain.
                        if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".doc") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".docx")) {
                            ((OtherSentHolder) holder).getFileIcon().setImageResource(R.drawable.gim_words);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                            ((OtherSentHolder) holder).getFileIcon().setImageResource(R.drawable.gim_pdfs);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                            ((OtherSentHolder) holder).getFileIcon().setImageResource(R.drawable.gim_excels);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".ppt") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".pptx")) {
                            ((OtherSentHolder) holder).getFileIcon().setImageResource(R.drawable.gim_powerpoints);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mkv") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".avi") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mov") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp4") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4v") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpeg") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpg")) {
                            ((OtherSentHolder) holder).getFileIcon().setImageResource(R.drawable.gim_videos);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp3") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".3gp") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".wav") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4a") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".aac")) {
                            ((OtherSentHolder) holder).getFileNameText().setText("");
                            ((OtherSentHolder) holder).getFileIcon().setImageResource(R.drawable.ic_music_note);
                            ((OtherSentHolder) holder).getProgressBar().setVisibility(View.VISIBLE);
                            ((OtherSentHolder) holder).getFileControls().setVisibility(View.GONE);
                            ((OtherSentHolder) holder).getProgressText().setVisibility(View.VISIBLE);

                            if (cc.getAttachmentPath() != null) {
                                File audioFile = new File(String.valueOf(cc.getAttachmentPath()));
                            }

                        } else {
                            ((OtherSentHolder) holder).getFileIcon().setImageResource(R.drawable.gim_documents);
                        }
                        ((OtherSentHolder) holder).getFileNameText().setText(fileName);
                    }
                } else {
                    ((OtherSentHolder) holder).getFileNameText().setText(cc.getMessage());
                    cc.isSent();
                }
                ((OtherSentHolder) holder).getSizeText().setVisibility(View.GONE);
                if (cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OTHER_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OFFICE_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.AUDIO_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.VIDEO_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.PDF_SENT))) {
                }
            } else if (holder instanceof OtherReceivedHolder) {
                // Received audio, Office documents and other files. Captions show only when the
                // description is non-blank, and the container is left-rounded.
                bindAuthorHeader(holder, cc);
                if (mw.getMediaDescription() != null) {
                    if (mw.getMediaDescription().trim().isEmpty()) {
                        ((OtherReceivedHolder) holder).getCaptionArea().setVisibility(View.GONE);
                    } else {
                        ((OtherReceivedHolder) holder).getCaptionArea().setVisibility(View.VISIBLE);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            ((OtherReceivedHolder) holder).getCaptionText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            ((OtherReceivedHolder) holder).getCaptionText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>")));
                        }
                    }
                } else {
                    ((OtherReceivedHolder) holder).getCaptionArea().setVisibility(View.GONE);
                }
                holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_left_new);
                String attachmentPath = cc.getAttachmentPath();
                // A null path becomes the empty string, which never names an existing file, so
                // such rows take the not-yet-available path below.
                if (attachmentPath == null) {
                    attachmentPath = "";
                }
                String fileName = "";
                if (attachmentPath != null) {
                    fileName = attachmentPath.substring(attachmentPath.lastIndexOf('/') + 1);
                }
                File localfile = new File(attachmentPath);
                // A file that is missing or zero bytes long counts as not available: generic icon,
                // the path's name, and ' Downloading...' appended while the status is DOWNLOADING,
                // for example 'a.pdf Downloading...'.
                if (!localfile.exists() || localfile.length() < 1) {
                    ((OtherReceivedHolder) holder).getFileIcon().setImageResource(R.drawable.gim_documents);
                    ((OtherReceivedHolder) holder).getFileNameText().setText(localfile.getName());

                    if (cc.getFiledownloadStatusString() != null) {
                        if (cc.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {
                            ((OtherReceivedHolder) holder).getFileNameText().setText(localfile.getName() + " Downloading...");
                        }
                    }
                } else {
                    Uri myUri = Uri.fromFile(new File(attachmentPath));
                    ((OtherReceivedHolder) holder).getFileNameText().setVisibility(View.VISIBLE);

                    // Available files pick an icon in the same order as the sent branch; audio
                    // hides the name, shows the progress text and retry view, and switches to the
                    // audio background. File controls end hidden in all cases.
                    if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".doc") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".docx")) {
                        ((OtherReceivedHolder) holder).getFileIcon().setImageResource(R.drawable.gim_words);
                    } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                        ((OtherReceivedHolder) holder).getFileIcon().setImageResource(R.drawable.gim_pdfs);
                    } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                        ((OtherReceivedHolder) holder).getFileIcon().setImageResource(R.drawable.gim_excels);
                    } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".ppt") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".pptx")) {
                        ((OtherReceivedHolder) holder).getFileIcon().setImageResource(R.drawable.gim_powerpoints);
                    } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mkv") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".avi") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mov") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp4") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4v") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpeg") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpg")) {
                        ((OtherReceivedHolder) holder).getFileIcon().setImageResource(R.drawable.gim_videos);
                    } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp3") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".3gp") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".wav") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4a") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".aac")) {
                        ((OtherReceivedHolder) holder).getFileNameText().setText("");
                        ((OtherReceivedHolder) holder).getFileIcon().setImageResource(R.drawable.ic_music_note);
                        ((OtherReceivedHolder) holder).getProgressText().setVisibility(View.VISIBLE);
                        ((OtherReceivedHolder) holder).getFileNameText().setVisibility(View.GONE);

                        ((OtherReceivedHolder) holder).getRetryView().setVisibility(View.VISIBLE);
                        ((OtherReceivedHolder) holder).getFileArea().setBackgroundResource(R.drawable.roundedcorners_audio_received);

                        if (cc.getAttachmentPath() != null) {
                            File audioFile = new File(String.valueOf(cc.getAttachmentPath()));
                        }
                    } else {
                        ((OtherReceivedHolder) holder).getFileIcon().setImageResource(R.drawable.gim_documents);
                    }
                    ((OtherReceivedHolder) holder).getFileNameText().setText(fileName);

                    if (cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OTHER_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OFFICE_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.AUDIO_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.VIDEO_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.PDF_RECEIVED))) {
                    }
                }

                ((OtherReceivedHolder) holder).getFileControls().setVisibility(View.GONE);
            } else if (holder instanceof AudioCaptionHolder) {
                // Received PDFs use this holder. The body is wrapped a second time as mw2 for the
                // thumbnail, the container is left-rounded, and a null path is treated as empty,
                // as in the other received branches.
                bindAuthorHeader(holder, cc);
                final MessageWrapper mw2 = new MessageWrapper(cc.getMessage());
                holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_left_new);
                String attachmentPath = cc.getAttachmentPath();
                if (attachmentPath == null) {
                    attachmentPath = "";
                }
                String fileName = "";
                if (attachmentPath != null) {
                    fileName = attachmentPath.substring(attachmentPath.lastIndexOf('/') + 1);
                }
                File localfile = new File(attachmentPath);
                // Missing or empty files show the generic icon with the file name, or the name
                // plus ' Downloading...' while DOWNLOADING; available files get an extension icon
                // (this list has no .aac) and a long-clickable row.
                if (!localfile.exists() || localfile.length() < 1) {

                    ((AudioCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_documents);
                    ((AudioCaptionHolder) holder).getProgressText().setText(localfile.getName());
                    if (cc.getFiledownloadStatusString() != null) {
                        if (cc.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {
                            ((AudioCaptionHolder) holder).getProgressText().setText(localfile.getName()+" Downloading...");
                        }
                    }
                } else {
                    Uri myUri = Uri.fromFile(new File(attachmentPath));

                    if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".doc") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".docx")) {
                        ((AudioCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_words);
                    } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                        ((AudioCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_pdfs);
                    } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                        ((AudioCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_excels);
                    } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".ppt") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".pptx")) {
                        ((AudioCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_powerpoints);
                    } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mkv") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".avi") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mov") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp4") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4v") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpeg") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpg")) {
                        ((AudioCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_videos);
                    } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp3") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".3gp") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".wav") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4a")) {
                        ((AudioCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.ic_music_note);
                    } else {
                        ((AudioCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_documents);
                    }
                    ((AudioCaptionHolder) holder).getProgressText().setText(fileName);
                    holder.getMessageRow().setLongClickable(true);

                    if (cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OTHER_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OFFICE_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.AUDIO_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.VIDEO_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.PDF_RECEIVED))) {
                    }
                }

                // The thumbnail decides the final preview: a non-empty Base64 thumbnail (NO_WRAP)
                // replaces any icon set above and is shown; otherwise the preview gets the blured
                // drawable and is hidden.
                if (mw2.getThumbNail() != null && !mw2.getThumbNail().isEmpty()) {
                    AppLogger.logError(mw2.getThumbNail(), null);
                    Glide.with(GIMApplication.getInstance())
                            .load(Base64.decode(mw2.getThumbNail(), 2))
                            .placeholder(R.drawable.blured)
                            .into(((AudioCaptionHolder) holder).getPreviewImage());
                    ((AudioCaptionHolder) holder).getPreviewImage().setVisibility(View.VISIBLE);
                } else {
                    ((AudioCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.blured);
                    ((AudioCaptionHolder) holder).getPreviewImage().setVisibility(View.GONE);
                }
                ((AudioCaptionHolder) holder).getFileControls().setVisibility(View.GONE);

            } else if (holder instanceof ImageCaptionHolder) {
                // Sent PDFs. A non-blank description is shown in the file info area, the container
                // is right-rounded, and the file name or, for a null path, the raw message text
                // goes to the progress text.
                bindAuthorHeader(holder, cc);
                final MessageWrapper mw2 = new MessageWrapper(cc.getMessage());

                if (mw2.getMediaDescription() != null) {
                    if (mw2.getMediaDescription().trim().isEmpty()) {
                        ((ImageCaptionHolder) holder).getFileInfoArea().setVisibility(View.GONE);
                    } else {
                        ((ImageCaptionHolder) holder).getFileInfoArea().setVisibility(View.VISIBLE);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            ((ImageCaptionHolder) holder).getCaptionText().setText(Html.fromHtml(mw2.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            ((ImageCaptionHolder) holder).getCaptionText().setText(Html.fromHtml(mw2.getMediaDescription().replace("\n", "<br>")));
                        }
                    }
                } else {
                    ((ImageCaptionHolder) holder).getFileInfoArea().setVisibility(View.GONE);
                }

                ((ImageCaptionHolder) holder).getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_right_new);
                String attachmentPath = cc.getAttachmentPath();
                if (attachmentPath != null) {
                    String fileName = attachmentPath.substring(attachmentPath.lastIndexOf('/') + 1);
                    File localfile = new File(attachmentPath);
                    // Missing local files show the warning icon; existing ones get an extension
                    // icon chosen as in the received-PDF branch.
                    if (!localfile.exists()) {
                        ((ImageCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_warning);
                        ((ImageCaptionHolder) holder).getProgressText().setText(localfile.getName());
                    } else {
                        Uri myUri = Uri.fromFile(new File(attachmentPath));
                        if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".doc") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".docx")) {
                            ((ImageCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_words);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                            ((ImageCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_pdfs);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                            ((ImageCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_excels);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".ppt") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".pptx")) {
                            ((ImageCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_powerpoints);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mkv") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".avi") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mov") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp4") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4v") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpeg") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".mpg")) {
                            ((ImageCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_videos);
                        } else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp3") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".3gp") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".wav") || fileName.toLowerCase(Locale.ENGLISH).endsWith(".m4a")) {
                            ((ImageCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.ic_music_note);
                        } else {
                            ((ImageCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_documents);
                        }
                        ((ImageCaptionHolder) holder).getProgressText().setText(fileName);
                    }
                } else {
                    ((ImageCaptionHolder) holder).getProgressText().setText(cc.getMessage());
                    cc.isSent();
                }
                ((ImageCaptionHolder) holder).getFileControls().setVisibility(View.GONE);
                if (cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OTHER_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OFFICE_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.AUDIO_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.VIDEO_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.PDF_SENT))) {
                }

                // As in the received-PDF branch, a thumbnail replaces the icon when present, and
                // without one the preview is hidden.
                if (mw2.getThumbNail() != null && !mw2.getThumbNail().isEmpty()) {
                    AppLogger.logError(mw2.getThumbNail(), null);
                    Glide.with(GIMApplication.getInstance())
                            .load(Base64.decode(mw2.getThumbNail(), 2))
                            .placeholder(R.drawable.blured)
                            .into(((ImageCaptionHolder) holder).getPreviewImage());
                    ((ImageCaptionHolder) holder).getPreviewImage().setVisibility(View.VISIBLE);
                } else {
                    ((ImageCaptionHolder) holder).getPreviewImage().setImageResource(R.drawable.blured);
                    ((ImageCaptionHolder) holder).getPreviewImage().setVisibility(View.GONE);
                }


            } else if (holder instanceof SentVideoMessageHolder) {
                // Sent videos. The size is the first line of the file info, the description is
                // hidden when blank, and the container is right-rounded. Extension tests here
                // lower-case with the device's default locale.
                bindAuthorHeader(holder, cc);
                if (mw.getFileInfo() != null && !mw.getFileInfo().trim().isEmpty()) {
                    ((SentVideoMessageHolder) holder).getFileInfoArea().setVisibility(View.VISIBLE);
                    String[] fileInfo = mw.getFileInfo().split("\n");
                    ((SentVideoMessageHolder) holder).getSizeText().setText(fileInfo[0]);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        ((SentVideoMessageHolder) holder).getDescriptionText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        ((SentVideoMessageHolder) holder).getDescriptionText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>")));
                    }

                    if (mw.getMediaDescription().trim().isEmpty()) {
                        ((SentVideoMessageHolder) holder).getDescriptionText().setVisibility(View.GONE);
                    }
                } else {
                    ((SentVideoMessageHolder) holder).getFileInfoArea().setVisibility(View.GONE);
                }
                holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_right_new);
                String attachmentPath = cc.getAttachmentPath();

                if (attachmentPath != null) {
                    String fileName = attachmentPath.substring(attachmentPath.lastIndexOf('/') + 1);
                    File localfile = new File(attachmentPath);
                    if (!localfile.exists()) {
                        ((SentVideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_warning);
                        ((SentVideoMessageHolder) holder).getFileNameText().setText(localfile.getName());
                    } else {
                        Uri myUri = Uri.fromFile(new File(attachmentPath));
                        if (fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx")) {
                            ((SentVideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_words);
                        } else if (fileName.toLowerCase().endsWith(".pdf")) {
                            ((SentVideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_pdfs);
                        } else if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")) {
                            ((SentVideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_excels);
                        } else if (fileName.toLowerCase().endsWith(".ppt") || fileName.toLowerCase().endsWith(".pptx")) {
                            ((SentVideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_powerpoints);
                        } else if (fileName.toLowerCase().endsWith(".mkv") || fileName.toLowerCase().endsWith(".avi") || fileName.toLowerCase().endsWith(".mov") || fileName.toLowerCase().endsWith(".mp4") || fileName.toLowerCase().endsWith(".m4v") || fileName.toLowerCase().endsWith(".mpeg") || fileName.toLowerCase().endsWith(".mpg")) {
                            ((SentVideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_videos);
                        } else {
                            ((SentVideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_documents);
                        }
                        ((SentVideoMessageHolder) holder).getFileNameText().setText(fileName);
                    }
                    // For a non-null path the thumbnail area is shown; a missing file gets
                    // not_available and an existing one a MINI_KIND frame from
                    // ThumbnailUtils.createVideoThumbnail, which can return null and so clear the
                    // image. The inner catch logs failures there; the outer catch hides the
                    // thumbnail area if showing it throws.
                    try {
                        ((SentVideoMessageHolder) holder).getThumbContainer().setVisibility(View.VISIBLE);
                        ((SentVideoMessageHolder) holder).getThumbImage().setVisibility(View.VISIBLE);
                        try {
                            File lfile = new File(cc.getAttachmentPath());
                            if (!lfile.exists()) {
                                ((SentVideoMessageHolder) holder).getThumbImage().setImageResource(R.drawable.not_available);
                            } else {
                                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(cc.getAttachmentPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                                ((SentVideoMessageHolder) holder).getThumbImage().setImageBitmap(thumb);
                            }
                        } catch (Exception ex) {
                            AppLogger.logError(ex.getMessage(), ex);
                        }
                    } catch (Exception ex) {
                        ((SentVideoMessageHolder) holder).getThumbContainer().setVisibility(View.GONE);
                        ((SentVideoMessageHolder) holder).getThumbImage().setVisibility(View.GONE);
                    }
                } else {
                    cc.isSent();
                }
                ((SentVideoMessageHolder) holder).getFileNameText().setVisibility(View.GONE);
                if (cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OTHER_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OFFICE_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.AUDIO_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.VIDEO_SENT)) ||
                        cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.PDF_SENT))) {
                }
            } else if (holder instanceof VideoMessageHolder) {
                // Received videos. The file-info split sits in a try whose failures are ignored,
                // and the description is shown without a blank check; a null path is treated as
                // empty and the container is left-rounded.
                bindAuthorHeader(holder, cc);
                if (mw.getFileInfo() != null) {
                    if (!mw.getFileInfo().trim().isEmpty()) {
                        ((VideoMessageHolder) holder).getFileInfoArea().setVisibility(View.VISIBLE);
                        try {
                            String[] fileInfo = mw.getFileInfo().split("\n");
                            ((VideoMessageHolder) holder).getSizeText().setText(fileInfo[0]);
                        } catch (Exception ex) {

                        }

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            ((VideoMessageHolder) holder).getDescriptionText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            ((VideoMessageHolder) holder).getDescriptionText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>")));
                        }
                    } else {
                        ((VideoMessageHolder) holder).getFileInfoArea().setVisibility(View.GONE);
                    }
                } else {
                    ((VideoMessageHolder) holder).getFileInfoArea().setVisibility(View.GONE);
                }

                holder.getMessageContainer().setBackgroundResource(R.drawable.roundedcorners_left_new);
                String attachmentPath = cc.getAttachmentPath();
                if (attachmentPath == null) {
                    attachmentPath = "";
                }
                String fileName = "";
                if (attachmentPath != null) {
                    fileName = attachmentPath.substring(attachmentPath.lastIndexOf('/') + 1);
                }
                File localfile = new File(attachmentPath);
                // A missing file shows the warning icon, an existing one an extension icon. On
                // each path the name text ends as 'Video File', and it is hidden after the branch.
                if (!localfile.exists()) {
                    ((VideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_warning);
                    ((VideoMessageHolder) holder).getFileNameText().setText(localfile.getName());
                    ((VideoMessageHolder) holder).getFileNameText().setText("Video File");
                    if (cc.getFiledownloadStatusString() != null) {
                        if (cc.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {
                            ((VideoMessageHolder) holder).getFileNameText().setText(localfile.getName()+" Downloading...");
                        }
                        ((VideoMessageHolder) holder).getFileNameText().setText("Video File");
                    }
                } else {
                    Uri myUri = Uri.fromFile(new File(attachmentPath));

                    if (fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx")) {
                        ((VideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_words);
                    } else if (fileName.toLowerCase().endsWith(".pdf")) {
                        ((VideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_pdfs);
                    } else if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")) {
                        ((VideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_excels);
                    } else if (fileName.toLowerCase().endsWith(".ppt") || fileName.toLowerCase().endsWith(".pptx")) {
                        ((VideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_powerpoints);
                    } else if (fileName.toLowerCase().endsWith(".mkv") || fileName.toLowerCase().endsWith(".avi") || fileName.toLowerCase().endsWith(".mov") || fileName.toLowerCase().endsWith(".mp4") || fileName.toLowerCase().endsWith(".m4v") || fileName.toLowerCase().endsWith(".mpeg") || fileName.toLowerCase().endsWith(".mpg")) {
                        ((VideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_videos);
                    } else {
                        ((VideoMessageHolder) holder).getPreviewImage().setImageResource(R.drawable.gim_documents);
                    }
                    ((VideoMessageHolder) holder).getFileNameText().setText("Video File");

                    if (cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OTHER_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.OFFICE_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.AUDIO_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.VIDEO_RECEIVED)) ||
                            cc.getMessageType().equals(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.typeName(in.nic.gimkerala.Gim.XMPP.Messages.MessageType.Type.PDF_RECEIVED))) {
                    }
                }
                ((VideoMessageHolder) holder).getFileNameText().setVisibility(View.GONE);
            } else if (holder instanceof GimojiSentHolder) {
                // Sent gimojis. A non-blank description goes to the progress text, otherwise the
                // retry view is hidden; the image comes from the attachment path.
                bindAuthorHeader(holder, cc);
                if (mw.getMediaDescription() != null) {
                    if (mw.getMediaDescription().trim().isEmpty()) {
                        ((GimojiSentHolder) holder).getRetryView().setVisibility(View.GONE);
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            ((GimojiSentHolder) holder).getProgressText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            ((GimojiSentHolder) holder).getProgressText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>")));
                        }
                    }
                } else {
                    ((GimojiSentHolder) holder).getRetryView().setVisibility(View.GONE);
                }


                final RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.ic_gimojis);
                try {
                    // findGimojiKey maps the path's file name to a catalogue entry. Unknown names
                    // are loaded as a URI from the path itself; a known name returns 'file-label',
                    // such as 'smile.gif-Smile', whose label becomes the caption and whose file is
                    // loaded from the app's assets. A null path throws inside findGimojiKey and is
                    // logged here.
                    String fileName = cc.getAttachmentPath();
                    String gimoji = findGimojiKey(fileName);
                    if (gimoji == null) {
                        Uri myUri = Uri.parse(fileName);
                        if (myUri != null) {
                            Glide.with(GIMApplication.getInstance())
                                    .load(myUri)
                                    .apply(options)
                                    .thumbnail()
                                    .into(((GimojiSentHolder) holder).getGimojiImage());
                        }
                    } else {
                        String[] tokens = gimoji.split("-");
                        ((GimojiSentHolder) holder).getGimojiLabel().setText(tokens[1].toString());
                        Glide.with(GIMApplication.getInstance())
                                .load(Uri.parse("file:///android_asset/" + tokens[0]))
                                .apply(options)
                                .thumbnail()
                                .into(((GimojiSentHolder) holder).getGimojiImage());
                    }
                } catch (Exception ex) {
                    AppLogger.logError(ex.getMessage(), ex);
                }
            } else if (holder instanceof GimojiReceivedHolder) {
                // Received gimojis. A blank or missing description hides the progress bar; the
                // image source is the message body instead of the attachment path, so a null body
                // skips the image entirely.
                bindAuthorHeader(holder, cc);
                if (mw.getMediaDescription() != null) {
                    if (mw.getMediaDescription().trim().isEmpty()) {
                        ((GimojiReceivedHolder) holder).getProgressBar().setVisibility(View.GONE);
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            ((GimojiReceivedHolder) holder).getProgressText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            ((GimojiReceivedHolder) holder).getProgressText().setText(Html.fromHtml(mw.getMediaDescription().replace("\n", "<br>")));
                        }
                    }
                } else {
                    ((GimojiReceivedHolder) holder).getProgressBar().setVisibility(View.GONE);
                }

                String fileName = mw.getMessage();
                if (fileName != null) {
                    final RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.ic_gimojis);
                    try {
                        // Catalogue lookup and asset loading follow the sent branch, except that
                        // the request builder is cloned before thumbnail().
                        String gimoji = findGimojiKey(fileName);
                        if (gimoji == null) {
                            Uri myUri = Uri.parse(fileName);
                            if (myUri != null) {
                                Glide.with(GIMApplication.getInstance())
                                        .load(myUri)
                                        .apply(options)
                                        .clone()
                                        .thumbnail()
                                        .into(((GimojiReceivedHolder) holder).getPreviewImage());
                            }
                        } else {
                            String[] tokens = gimoji.split("-");
                            ((GimojiReceivedHolder) holder).getGimojiLabel().setText(tokens[1].toString());
                            Glide.with(GIMApplication.getInstance())
                                    .load(Uri.parse("file:///android_asset/" + tokens[0]))
                                    .apply(options)
                                    .clone()
                                    .thumbnail()
                                    .into(((GimojiReceivedHolder) holder).getPreviewImage());
                        }
                    } catch (Exception ex) {
                        AppLogger.logError(ex.getMessage(), ex);
                    }

                }
                ((GimojiReceivedHolder) holder).getFileControls().setVisibility(View.GONE);
            } else if (holder instanceof ContactMessageHolder) {
                // View type VCF_SENT uses this holder. The body is Base64 of a vCard, with '.vcf'
                // text removed by replaceAll before decoding; Ezvcard parses it and the first card
                // supplies the name, first email, first phone and first photo.
                bindAuthorHeader(holder, cc);
                ((ContactMessageHolder) holder).getNameText().setText("");
                try {
                    String vcf = mw.getMessage();
                    vcf = vcf.replaceAll(".vcf", "");
                    String decodedString = new String(Base64.decode(vcf, Base64.NO_WRAP));
                    // first() gives null when no card parses, leaving the name cleared; any
                    // exception, such as bad Base64 or a card with no formatted name, is logged.
                    VCard vcard = Ezvcard.parse(decodedString).first();
                    if (vcard != null) {
                        ((ContactMessageHolder) holder).getNameText().setText(vcard.getFormattedName().getValue());
                        List<Email> emails = vcard.getEmails();
                        if (emails != null && emails.size() > 0) {
                            ((ContactMessageHolder) holder).getEmailText().setText(emails.get(0).getValue());
                        }
                        List<Telephone> phones = vcard.getTelephoneNumbers();
                        if (phones != null && phones.size() > 0) {
                            ((ContactMessageHolder) holder).getPhoneText().setText(phones.get(0).getText());
                        }

                        List<Photo> photos = vcard.getPhotos();
                        if (photos != null && photos.size() > 0) {
                            try {
                                RequestOptions options = new RequestOptions();
                                options.placeholder(R.drawable.blues);
                                options.error(R.drawable.ic_user);
                                // The photo URL is wrapped in a GlideUrl carrying the headers from
                                // UserSession.authHeadersFor, so the image request is sent with
                                // those headers; it is cropped, rounded by 50 px and falls back to
                                // ic_user on error.
                                GlideUrl auth = new GlideUrl(photos.get(0).getUrl(), UserSession.authHeadersFor(photos.get(0).getUrl()));
                                Glide.with(context)
                                        .load(auth)
                                        .apply(options)
                                        .apply(new RequestOptions().transform(new
                                                CenterCrop(), new RoundedCorners(
                                                50)))
                                        .into(((ContactMessageHolder) holder).getPreviewImage());
                            } catch (Exception ex) {
                                AppLogger.logError(ex.getMessage(), ex);
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.logError(ex.getMessage(), ex);
                }
            } else if (holder instanceof SentContactMessageHolder) {
                // View type VCF_RECEIVED uses this holder; decoding and field filling are the same
                // as in the branch above.
                bindAuthorHeader(holder, cc);
                ((SentContactMessageHolder) holder).getNameText().setText("");
                try {
                    String vcf = mw.getMessage();
                    vcf = vcf.replaceAll(".vcf", "");
                    String decodedString = new String(Base64.decode(vcf, Base64.NO_WRAP));
                    VCard vcard = Ezvcard.parse(decodedString).first();
                    if (vcard != null) {
                        ((SentContactMessageHolder) holder).getNameText().setText(vcard.getFormattedName().getValue());
                        List<Email> emails = vcard.getEmails();
                        if (emails != null && emails.size() > 0) {
                            ((SentContactMessageHolder) holder).getEmailText().setText(emails.get(0).getValue());
                        }
                        List<Telephone> phones = vcard.getTelephoneNumbers();
                        if (phones != null && phones.size() > 0) {
                            ((SentContactMessageHolder) holder).getPhoneText().setText(phones.get(0).getText());
                        }

                        List<Photo> photos = vcard.getPhotos();
                        if (photos != null && photos.size() > 0) {
                            try {
                                RequestOptions options = new RequestOptions();
                                options.placeholder(R.drawable.blues);
                                options.error(R.drawable.ic_user);
                                GlideUrl auth = new GlideUrl(photos.get(0).getUrl(), UserSession.authHeadersFor(photos.get(0).getUrl()));
                                Glide.with(context)
                                        .load(auth)
                                        .apply(options)
                                        .apply(new RequestOptions().transform(new
                                                CenterCrop(), new RoundedCorners(
                                                50)))
                                        .into(((SentContactMessageHolder) holder).getPreviewImage());
                            } catch (Exception ex) {
                                AppLogger.logError(ex.getMessage(), ex);
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.logError(ex.getMessage(), ex);
                }
            }

            // After the branches, the user's own messages in a chat whose partner JID does not
            // contain '@conference.' always show the owner area; a null partner JID skips this
            // rule.
            if (cc.getChatWithJid() != null && !cc.getChatWithJid().contains("@conference.") &&
                    (cc.getAuthorUserName().toLowerCase().equals(UserSession.getUserName().toLowerCase()))) {
                holder.getOwnerArea().setVisibility(View.VISIBLE);
            }

            // Selection overrides every row background set above: selected rows get
            // selection_contact and all others become transparent, which also replaces the white
            // and bordered list backgrounds.
            if (cc.isSelected()) {
                holder.getMessageRow().setBackgroundResource(R.color.selection_contact);
            } else {
                holder.getMessageRow().setBackgroundResource(android.R.color.transparent);
            }
        } else {
            ((LoadingViewHolder) holder).getLoadingBar().setVisibility(View.VISIBLE);
            ((LoadingViewHolder) holder).getLoadingBar().setIndeterminate(true);
        }
    }

    /**
     * Chooses the view type by testing, in fixed order, whether the stored type text contains each
     * MessageType name, returning the first hit's code; a type text holding 'VIDEO_RECEIVED'
     * returns 8. Unmatched text returns DEFAULT (0), and so does a null entry.
     */
    @Override
    public int getItemViewType(int position) {
        if (messages.get(position) != null) {
            // toString() on these constants returns their names, since the enum does not override
            // it, so each test looks for the constant's name inside the stored type text.
            if (messages.get(position).getMessageType().contains(MessageType.IMAGE_SENT.toString())) {
                return MessageType.IMAGE_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.IMAGE_RECEIVED.toString())) {
                return MessageType.IMAGE_RECEIVED.getType();
            }

            //Audio
            if (messages.get(position).getMessageType().contains(MessageType.AUDIO_SENT.toString())) {
                return MessageType.AUDIO_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.AUDIO_RECEIVED.toString())) {
                return MessageType.AUDIO_RECEIVED.getType();
            }

            //Video
            if (messages.get(position).getMessageType().contains(MessageType.VIDEO_SENT.toString())) {
                return MessageType.VIDEO_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.VIDEO_RECEIVED.toString())) {
                return MessageType.VIDEO_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.PDF_SENT.toString())) {
                return MessageType.PDF_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.PDF_RECEIVED.toString())) {
                return MessageType.PDF_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.OFFICE_WORD_SENT.toString())) {
                return MessageType.OFFICE_WORD_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.OFFICE_WORD_RECEIVED.toString())) {
                return MessageType.OFFICE_WORD_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.OFFICE_EXCEL_SENT.toString())) {
                return MessageType.OFFICE_EXCEL_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.OFFICE_EXCEL_RECEIVED.toString())) {
                return MessageType.OFFICE_EXCEL_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.OFFICE_PPT_SENT.toString())) {
                return MessageType.OFFICE_PPT_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.OFFICE_PPT_RECEIVED.toString())) {
                return MessageType.OFFICE_PPT_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.OFFICE_SENT.toString())) {
                return MessageType.OFFICE_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.OFFICE_RECEIVED.toString())) {
                return MessageType.OFFICE_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.TEXT_SENT.toString())) {
                return MessageType.TEXT_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.TEXT_RECEIVED.toString())) {
                return MessageType.TEXT_RECEIVED.getType();
            }

            // LINK, GIF, STICKER and INFO_WARNING codes are returned here, but onCreateViewHolder
            // has no case for them, so they get the fallback layout and LoadingViewHolder.
            if (messages.get(position).getMessageType().contains(MessageType.LINK_SENT.toString())) {
                return MessageType.LINK_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.LINK_RECEIVED.toString())) {
                return MessageType.LINK_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.GIF_SENT.toString())) {
                return MessageType.GIF_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.GIF_RECEIVED.toString())) {
                return MessageType.GIF_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.STICKER_SENT.toString())) {
                return MessageType.STICKER_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.STICKER_RECEIVED.toString())) {
                return MessageType.STICKER_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.OTHER_SENT.toString())) {
                return MessageType.OTHER_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.OTHER_RECEIVED.toString())) {
                return MessageType.OTHER_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.GIMOJI_SENT.toString())) {
                return MessageType.GIMOJI_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.GIMOJI_RECEIVED.toString())) {
                return MessageType.GIMOJI_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.VCF_SENT.toString())) {
                return MessageType.VCF_SENT.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.VCF_RECEIVED.toString())) {
                return MessageType.VCF_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.ERROR_RECEIVED.toString())) {
                return MessageType.ERROR_RECEIVED.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.INFO_WARNING.toString())) {
                return MessageType.INFO_WARNING.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.INFO_SUCCESS.toString())) {
                return MessageType.INFO_SUCCESS.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.INFO_GROUP_ACTIVITY.toString())) {
                return MessageType.INFO_GROUP_ACTIVITY.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.SERVER_ERROR.toString())) {
                return MessageType.SERVER_ERROR.getType();
            }

            if (messages.get(position).getMessageType().contains(MessageType.INFO_CALL_ACTIVITY.toString())) {
                return MessageType.INFO_CALL_ACTIVITY.getType();
            }

            // This test uses a fragment, not a constant name, so type text for a recall in either
            // direction matches, and isSent() picks the sent or received recall code.
            if (messages.get(position).getMessageType().contains("ECALL_MESSAGE")) {
                if (messages.get(position).isSent()) {
                    return MessageType.RECALL_MESSAGE_SENT.getType();
                } else {
                    return MessageType.RECALL_MESSAGE_RECEIVED.getType();
                }
            }

            return MessageType.DEFAULT.getType();
        }
        // 0 equals DEFAULT's code, so null entries and unmatched types share the same fallback
        // holder.
        return 0;
    }

    /**
     * Forwards each recycle event to recycleListener after RecyclerView's own handling; the
     * recycled holder itself is not passed on.
     */
    @Override
    public void onViewRecycled(MessageViewHolder messageWrapper) {
        super.onViewRecycled(messageWrapper);
        if (recycleListener != null) {
            recycleListener.onRecycled();
        }
        return;
    }

    /**
     * Looks up a display name by the JID's local part, caching in contactMap. A miss queries
     * getGroupMemberContact with the full JID and stores the result even when null, so each
     * unknown key is queried once. Unknown contacts return the local part, for example 'user1'; a
     * null JID is looked up under the empty key.
     */
    public String getContactName(String jid) {
        if (jid == null) jid = "";

        String[] parts = jid.split("@");

        // A JID that split turns into an empty array, such as a lone '@', has no first element,
        // and this line throws.
        String key = parts[0];

        //Look up contact map for the existing contact
        if (!contactMap.containsKey(key)) {
            //If the contact is not in 'contactMap', load it from the database
            contactMap.put(key, contactManager.getGroupMemberContact(jid));

        }

        GimContact contact = contactMap.get(key);

        return contact != null ? contact.getName() : key;
    }

    /**
     * Queries contactManager on every call with no caching; an unknown group gives an empty name,
     * which then shows as a blank line in the author header.
     */
    public String getGroupName(String groupId) {

        ChatGroup group = contactManager.getGroup(groupId);

        return group != null ? group.getName() : "";
    }

    /**
     * Inflates the layout and holder for a view type code. Several codes share a pair: every sent
     * audio, Office and other type uses gim_holder_other_sent with OtherSentHolder, and the
     * received ones gim_holder_other_received with OtherReceivedHolder. Any code without a case,
     * including 0, gets gim_new with LoadingViewHolder.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        MessageViewHolder holder = null;
        if (viewType == MessageType.TEXT_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_text_sent, parent, false);
            holder = new ReplyMessageHolder(v);
        } else if (viewType == MessageType.TEXT_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_text_received, parent, false);
            holder = new LinkPreviewMessageHolder(v);
        } else if (viewType == MessageType.IMAGE_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_image_received, parent, false);
            holder = new ChatViewHolder(v);
        } else if (viewType == MessageType.IMAGE_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_image_sent, parent, false);
            holder = new ImageMessageHolder(v);

        } else if (viewType == MessageType.PDF_RECEIVED.getType()) {
            // PDF rows use the caption holders, received PDFs AudioCaptionHolder and sent PDFs
            // ImageCaptionHolder, so the bind branches for those two classes fill PDF rows.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_pdf_received, parent, false);
            holder = new AudioCaptionHolder(v);

        } else if (viewType == MessageType.PDF_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_pdf_sent, parent, false);
            holder = new ImageCaptionHolder(v);

        } else if (viewType == MessageType.AUDIO_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_received, parent, false);
            holder = new OtherReceivedHolder(v);

        } else if (viewType == MessageType.AUDIO_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_sent, parent, false);
            holder = new OtherSentHolder(v);

        } else if (viewType == MessageType.VIDEO_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_video_received, parent, false);
            holder = new VideoMessageHolder(v);

        } else if (viewType == MessageType.VIDEO_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_video_sent, parent, false);
            holder = new SentVideoMessageHolder(v);

        } else if (viewType == MessageType.OFFICE_WORD_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_received, parent, false);
            holder = new OtherReceivedHolder(v);

        } else if (viewType == MessageType.OFFICE_WORD_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_sent, parent, false);
            holder = new OtherSentHolder(v);

        } else if (viewType == MessageType.OFFICE_EXCEL_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_received, parent, false);
            holder = new OtherReceivedHolder(v);

        } else if (viewType == MessageType.OFFICE_EXCEL_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_sent, parent, false);
            holder = new OtherSentHolder(v);

        } else if (viewType == MessageType.OFFICE_PPT_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_received, parent, false);
            holder = new OtherReceivedHolder(v);

        } else if (viewType == MessageType.OFFICE_PPT_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_sent, parent, false);
            holder = new OtherSentHolder(v);

        } else if (viewType == MessageType.OFFICE_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_received, parent, false);
            holder = new OtherReceivedHolder(v);

        } else if (viewType == MessageType.OFFICE_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_sent, parent, false);
            holder = new OtherSentHolder(v);

        } else if (viewType == MessageType.OTHER_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_received, parent, false);
            holder = new OtherReceivedHolder(v);

        } else if (viewType == MessageType.OTHER_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_other_sent, parent, false);
            holder = new OtherSentHolder(v);

        } else if (viewType == MessageType.GIMOJI_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_gmoji_received, parent, false);
            holder = new GimojiReceivedHolder(v);

        } else if (viewType == MessageType.GIMOJI_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_gmoji_sent, parent, false);
            holder = new GimojiSentHolder(v);

        } else if (viewType == MessageType.VCF_SENT.getType()) {
            // VCF_SENT pairs the send layout with ContactMessageHolder, and VCF_RECEIVED the
            // received layout with SentContactMessageHolder; the two bind branches fill both
            // alike.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_vcf_send, parent, false);
            holder = new ContactMessageHolder(v);

        } else if (viewType == MessageType.VCF_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_vcf_received, parent, false);
            holder = new SentContactMessageHolder(v);

        } else if (viewType == MessageType.ERROR_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_error_received, parent, false);
            holder = new ErrorReceivedHolder(v);

        } else if (viewType == MessageType.INFO_SUCCESS.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_info_success, parent, false);
            holder = new OwnerMessageViewHolder(v);
        } else if (viewType == MessageType.INFO_GROUP_ACTIVITY.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_info_group_activity, parent, false);
            holder = new OwnerMessageViewHolder(v);
        } else if (viewType == MessageType.SERVER_ERROR.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_server_error, parent, false);
            holder = new LinkTextMessageHolder(v);
        } else if (viewType == MessageType.INFO_CALL_ACTIVITY.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_info_call_activity, parent, false);
            holder = new InfoCallHolder(v);
        } else if (viewType == MessageType.RECALL_MESSAGE_SENT.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_delete_sent, parent, false);
            holder = new RecallSentHolder(v);
        } else if (viewType == MessageType.RECALL_MESSAGE_RECEIVED.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_holder_delete_received, parent, false);
            holder = new RecallReceivedHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gim_new, parent, false);
            holder = new LoadingViewHolder(v);
        }

        return holder;
    }

    /**
     * Finds a gimoji catalogue entry by file name and returns 'name-label', or null when none
     * matches. The argument and the shared ChatUI.cachedJsonArray must both be non-null; the scan
     * is linear over the array on every call.
     */
    public String findGimojiKey(String fileName) {
        // The greedy regex removes everything up to and including the last '/', so
        // '/sdcard/g/smile.gif' becomes 'smile.gif'.
        fileName = fileName.replaceAll(".*/", "");
        for (int i = 0; i < ChatUI.cachedJsonArray.length(); i++) {
            try {
                JSONObject jsonObject = ChatUI.cachedJsonArray.getJSONObject(i);
                // An entry such as {file: 'smile.gif', label: 'Smile'} matches exactly and yields
                // 'smile.gif-Smile'; entries that are not objects or lack either key throw
                // JSONException and are skipped.
                if (fileName.equals(jsonObject.getString("file"))) {
                    return fileName + "-" + jsonObject.getString("label");
                }
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * View type codes shared by getItemViewType and onCreateViewHolder. RecyclerView stores the
     * int, and the codes run from 0 to 39 with no repeats; GROUP_ACTIVITY is never returned by
     * getItemViewType.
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

    /**
     * A null list counts as empty, so RecyclerView asks for no types or bindings.
     */
    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    /**
     * Both fields are assigned in the constructor; field initializers run before the constructor
     * body wherever they appear, so these nulls never overwrite the constructor's values.
     */
    public ContactManager contactManager = null;
    /**
     * Cache from JID local part to contact, which may hold null for names already looked up and
     * not found; both name helpers read and fill it.
     */
    public Map<String, GimContact> contactMap = null;

    /**
     * Same cached lookup as getContactName, but an unknown contact gives an empty string instead
     * of the local part, so a JID with local part 'user1' and no contact gives ''.
     */
    public String getContactNameOrBlank(String jid) {
        if (jid == null) jid = "";

        String[] parts = jid.split("@");

        String key = parts[0];

        //Look up contact map for the existing contact
        if (!contactMap.containsKey(key)) {
            //If the contact is not in 'contactMap', load it from the database
            contactMap.put(key, contactManager.getGroupMemberContact(jid));

        }

        GimContact contact = contactMap.get(key);

        return contact != null ? contact.getName() : "";
    }

    /**
     * When true, link preview taps in both text branches return without opening anything; it is
     * read at tap time, so changing it affects rows already bound.
     */
    public boolean isLinkClicksBlocked = false;
}
