/*
 * Runs a chat picker. onCreate sends a logged-out user to the splash screen; otherwise it reads
 * what to send from the Intent. LoadChatsTask then fills allChats off the main thread, and filter
 * narrows them into shownChats for ChatAdapter. Tapping a row goes through confirm's dialog to
 * shareTo. shareTo either hands a shared file to a preview screen or starts SendTask, which stores
 * and sends each message through sendBody. When at least one message went out, SendTask opens that
 * chat and finishes.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import app.core.AppLogger;
import app.core.BaseActivity;
import app.core.ContactLoader;
import app.core.FmtTwoExtension;
import app.core.MessageStore2;
import app.core.PreferenceStore2;
import app.core.UriReader;
import app.core.UserSession;

/**
 * Picks the chat that messages go to. With IS_FORWARD the messages in DATA_JSON_ARRAY (chat rows
 * as JSON) are sent again to the chosen chat under new stanza ids. Started by another app's
 * share (ACTION_SEND), shared text is sent as a text message and a shared file goes to the media
 * preview of the chosen chat.
 */
public class ShareActivity extends BaseActivity {

    public RecyclerView chatList;
    public EditText searchField;
    /**
     * Every loaded chat, one per JID; LoadChatsTask replaces the whole list and filter only reads
     * it.
     */
    public List<GimContact> allChats = new ArrayList<>();
    /**
     * What the adapter shows, read by position. filter swaps in a new list and then notifies, both
     * on the main thread.
     */
    public List<GimContact> shownChats = new ArrayList<>();
    public ChatAdapter adapter;
    /**
     * Filled only in forward mode; each entry keeps its source row's fields, which sendBody clones
     * into the new stored row.
     */
    public List<ChatClass> forwardItems = new ArrayList<>();
    /**
     * Set only for an ACTION_SEND share. When a stream is also present, shareTo follows the file
     * path and returns before SendTask, which is what sends this text.
     */
    public String sharedText;
    public Uri sharedStream;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Checked before readIntent and before any view lookup; finish plus return stops the rest
        // of onCreate, so the layout fields stay unset for a logged-out user.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), SplashscreenActivity.class));
            finish();
            return;
        }
        readIntent(getIntent());

        chatList = findViewById(R.id.share_chat_list);
        searchField = findViewById(R.id.share_search);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        chatList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter();
        chatList.setAdapter(adapter);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Until onPostExecute assigns allChats, typing in the search box filters an empty list.
        new LoadChatsTask().execute();
    }

    public void readIntent(Intent intent) {
        // Forward mode takes priority over ACTION_SEND, so an intent with IS_FORWARD=YES never
        // reads the share extras. A parse failure part way through is logged, and the items
        // decoded before it stay in forwardItems.
        if ("YES".equalsIgnoreCase(intent.getStringExtra("IS_FORWARD"))) {
            try {
                JSONArray array = new JSONArray(intent.getStringExtra("DATA_JSON_ARRAY"));
                Gson gson = new Gson();
                for (int i = 0; i < array.length(); i++) {
                    forwardItems.add(gson.fromJson(array.getJSONObject(i).toString(), ChatClass.class));
                }
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            sharedStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
    }

    public void filter(String query) {
        // The query is trimmed and lower-cased, then matched case-insensitively as a substring of
        // the display name. For example, " Off " becomes "off" and matches "Section Office". An
        // empty or blank query keeps every chat.
        String q = query.trim().toLowerCase(Locale.ROOT);
        shownChats = new ArrayList<>();
        for (GimContact contact : allChats) {
            // LoadChatsTask drops contacts with a null JID, so this fallback always yields a
            // non-null name for loaded chats.
            String name = contact.getName() != null ? contact.getName() : contact.getJid();
            if (q.isEmpty() || name.toLowerCase(Locale.ROOT).contains(q)) {
                shownChats.add(contact);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public static boolean isGroupJid(GimContact contact) {
        // A JID counts as a group when it contains "@conference", as a room JID such as
        // name@conference.<domain> does; lists are judged by the same test.
        return contact.getJid() != null && contact.getJid().contains("@conference");
    }

    public void confirm(final GimContact contact) {
        // With nothing to send, a toast is shown instead of the dialog. Forward items, shared text
        // or a shared file are each enough.
        if (forwardItems.isEmpty() && sharedText == null && sharedStream == null) {
            SKToast.show(this, getString(R.string.no_item));
            return;
        }
        String name = contact.getName() != null ? contact.getName() : contact.getJid();
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.share_confirm, name))
                .setPositiveButton(R.string.send, (dialog, which) -> shareTo(contact))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void shareTo(GimContact contact) {
        // Decided from the JID alone. The preview extras below and SendTask's result then use
        // contact.isList() to tell a list from a group.
        boolean group = isGroupJid(contact);
        if (sharedStream != null) {
            try {
                // UriReader turns the shared content URI into a local Uri whose file path is
                // handed on. Any failure is logged and toasted, and the picker stays open so
                // another chat can be tried.
                Uri local = UriReader.readUri(getApplicationContext(), sharedStream);
                ArrayList<String> paths = new ArrayList<>();
                paths.add(local.getPath());
                String type = getIntent().getType();
                Intent preview = new Intent(this, type != null && type.startsWith("image/") ? PreviewImageList.class : PreviewFiles.class);
                preview.putExtra("uriList", paths);
                preview.putExtra("tojid", contact.getJid());
                preview.putExtra("chatWithJid", contact.getJid());
                // The preview receives the same target JID under both tojid and chatWithJid, and
                // is told the media is already staged.
                preview.putExtra("hasStagedMedia", true);
                preview.putExtra("isListMessage", contact.isList());
                preview.putExtra("isGroupMessage", group && !contact.isList());
                startActivity(preview);
                // Finished only after the preview is started; the return below keeps a file share
                // from also running SendTask.
                finish();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
                SKToast.show(this, "Could not read the shared file");
            }
            return;
        }
        new SendTask(contact, group).execute();
    }

    /**
     * Gives a forwarded row the sent form of its type. "VCF_RECEIVED" keeps its first 12 − 9 = 3
     * characters, "VCF", and becomes "VCF_SENT". Bare "RECEIVED" becomes "SENT", any other value
     * passes through unchanged, and null (fresh shared text) becomes "TEXT_SENT".
     */
    public static String sentType(String type) {
        if (type == null) {
            return "TEXT_SENT";
        }
        return type.endsWith("_RECEIVED") ? type.substring(0, type.length() - "_RECEIVED".length()) + "_SENT"
                : ("RECEIVED".equals(type) ? "SENT" : type);
    }

    /** Stores and sends one message body to the target chat; false when it could not be sent. */
    public boolean sendBody(String body, ChatClass source, String targetJid, boolean group) {
        try {
            // A G or P prefix marks a group or one-to-one stanza, followed by a random UUID, so a
            // forwarded copy never reuses its source's stanza id.
            String stanzaId = (group ? "G" : "P") + UUID.randomUUID();
            Message message = new Message(targetJid, body);
            // Cloning keeps the source's other fields, such as its media flag and tid. The setters
            // below overwrite the fields that must describe a new sent row, and the id is reset so
            // the copy does not carry the source row's id.
            ChatClass chat = source != null ? (ChatClass) source.clone() : new ChatClass();
            chat.setId(0);
            message.setStanzaId(stanzaId);
            // The stanza id is set before addTo, so the receipt id stored on the row is the same
            // id the stanza goes out with; the forward test checks that they match.
            chat.setDeliveryReceiptId(DeliveryReceiptRequest.addTo(message));
            chat.setMessage(body);
            chat.setStanzaId(stanzaId);
            chat.setIsGroup(group);
            chat.setList(false);
            chat.setMeReadYN("Y");
            chat.setSend(true);
            chat.setSelected(false);
            chat.setBroadcastYND("N");
            chat.setAuthorUserName(UserSession.getJid());
            chat.setSent_ackYN("E");
            chat.setInsert_time(System.currentTimeMillis());
            chat.setMessageType(sentType(source != null ? source.getMessageType() : null));
            // Fresh shared text is never media; a forwarded item keeps the media flag it had in
            // the clone.
            if (source == null) {
                chat.setMedia(false);
            }
            if (group) {
                chat.setGroupJid(targetJid);
            }
            chat.setChatWithUserName(targetJid);
            // Non-media rows that carry a tid send it along on the stanza in an FmtTwoExtension.
            if (chat.getTid() != null && !chat.isMedia()) {
                message.addExtension(new FmtTwoExtension(chat.getTid(), ""));
            }
            // The row is stored before anything is sent. A row id of zero or less returns false
            // without sending, so nothing goes out that the store lacks.
            long rowId = new MessageStore2(getApplication()).insertChat(chat);
            if (rowId <= 0) {
                return false;
            }
            // A group message goes to the room through sendGroupMessage with the room JID; a
            // one-to-one message goes through sendEncryptedMessage.
            if (group) {
                GIMXMPPConnection.getInstance(getApplicationContext()).sendGroupMessage(targetJid, message);
            } else {
                GIMXMPPConnection.getInstance(getApplicationContext()).sendEncryptedMessage(message);
            }
            return true;
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Sends the shared text first and then each forwarded item, counting successes. It reads
     * sharedText and forwardItems from the background thread, so they must stay unchanged while it
     * runs.
     */
    public class SendTask extends AsyncTask<Void, Void, Integer> {
        public final GimContact contact;
        public final boolean group;

        public SendTask(GimContact contact, boolean group) {
            this.contact = contact;
            this.group = group;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int sent = 0;
            if (sharedText != null) {
                MessageWrapper wrapper = new MessageWrapper();
                wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
                wrapper.setMessage(sharedText);
                // Shared text is wrapped as an ORIGINAL MessageWrapper body; forwarded items go
                // out with their stored body as is.
                if (sendBody(wrapper.getWrappedMessageToSend(), null, contact.getJid(), group)) {
                    sent++;
                }
            }
            for (ChatClass item : forwardItems) {
                // Items with a null body are skipped and not counted.
                if (item.getMessage() != null && sendBody(item.getMessage(), item, contact.getJid(), group)) {
                    sent++;
                }
            }
            return sent;
        }

        @Override
        protected void onPostExecute(Integer sent) {
            // Zero means nothing was sent or every send failed, and the picker stays open behind
            // the toast. Any success, even a partial one, opens the chat.
            if (sent == 0) {
                SKToast.show(ShareActivity.this, "Message could not be sent");
                return;
            }
            Intent chat = new Intent(ShareActivity.this, ChatUI.class);
            chat.putExtra("EXTRA_CONTACT_JID", contact.getJid());
            if (group) {
                // The flag is added only when the JID passed isGroupJid; isList then picks
                // IS_LIST_MESSAGE over IS_GROUP_MESSAGE.
                chat.putExtra(contact.isList() ? "IS_LIST_MESSAGE" : "IS_GROUP_MESSAGE", "Y");
            }
            // CLEAR_TOP brings back an existing chat screen in the task and drops the screens
            // above it, rather than stacking another copy.
            chat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(chat);
            finish();
        }
    }

    public class LoadChatsTask extends AsyncTask<Void, Void, List<GimContact>> {
        @Override
        protected List<GimContact> doInBackground(Void... voids) {
            List<GimContact> chats = new ArrayList<>();
            try {
                List<GimContact> loaded = new ArrayList<>();
                // Recent chats are added first, so a JID found in both lists keeps its recent
                // entry.
                List<GimContact> recent = new ContactLoader(getApplicationContext(), true).getContacts();
                List<GimContact> contacts = new ContactLoader(getApplicationContext()).getContacts();
                if (recent != null) {
                    loaded.addAll(recent);
                }
                if (contacts != null) {
                    loaded.addAll(contacts);
                }
                Set<String> seen = new HashSet<>();
                for (GimContact contact : loaded) {
                    // Null and "@broadcast" JIDs are dropped. seen.add returns false on a repeated
                    // JID, so only its first occurrence is kept.
                    if (contact.getJid() != null && !contact.getJid().endsWith("@broadcast") && seen.add(contact.getJid())) {
                        chats.add(contact);
                    }
                }
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
            return chats;
        }

        @Override
        protected void onPostExecute(List<GimContact> chats) {
            allChats = chats;
            // Reapplies the current search text, so anything typed while loading filters the fresh
            // list.
            filter(searchField.getText().toString());
            // The empty-state view depends on all loaded chats, not the filtered ones, so a search
            // with no match shows an empty list without it.
            findViewById(R.id.share_empty).setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatHolder> {

        @NonNull
        @Override
        public ChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ChatHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_share_chat, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ChatHolder holder, int position) {
            final GimContact contact = shownChats.get(position);
            holder.nameView.setText(contact.getName() != null ? contact.getName() : contact.getJid());
            holder.detailView.setText(isGroupJid(contact) ? getString(R.string.share_group) : (contact.getDesignation() != null ? contact.getDesignation() : ""));
            // The click listener captures the contact bound at this position; each rebind after
            // filtering replaces it.
            holder.itemView.setOnClickListener(v -> confirm(contact));
        }

        @Override
        public int getItemCount() {
            return shownChats.size();
        }

        public class ChatHolder extends RecyclerView.ViewHolder {
            public final TextView nameView;
            public final TextView detailView;

            public ChatHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.share_chat_name);
                detailView = itemView.findViewById(R.id.share_chat_detail);
            }
        }
    }
}
