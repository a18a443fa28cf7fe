/*
 * Shows one stored group message together with two lists of group members: those who have read it
 * and those it was delivered to. onCreate reads the "DATA" and "STANZA" intent extras. It looks
 * the message up by stanza id in MessageStore2 and shows it alone in the top list through
 * RecyclerViewAdapter. It then asks the store for receipt contacts twice, once for read and once
 * for delivered, and binds each result to its own ReceiptAdapter. Each receipt row shows the
 * member's name, a Glide-loaded avatar sent with a bearer token, and a formatted time. audioCall
 * and videoCall start CallActivity aimed at messageData, adding the member's details as JSON when
 * a contact was found.
 */
package in.nic.gimkerala.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.RecyclerViewAdapter;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;
import in.nic.gimkerala.webrtc.CallActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.UserSession;
import com.bumptech.glide.load.model.GlideUrl;
import app.core.PreferenceStore2;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.MessageStore2;
import app.core.ContactManager;
import com.google.gson.Gson;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.SandesHomeActivity;

/**
 * GroupReceiptActivity shows a group message together with the members who have read it
 * and the members it has been delivered to.
 */
public class GroupReceiptActivity extends SandesHomeActivity {
    /**
     * Holds only the single message looked up by stanza id; its margins are copied onto both
     * receipt lists in onCreate.
     */
    public RecyclerView messageRecyclerView;
    /**
     * Stanza id from the "STANZA" extra; it selects both the message shown and the receipts
     * listed.
     */
    public String stanza;
    public RecyclerView readList;
    public RecyclerView deliveredList;
    /**
     * Value of the "DATA" extra; it is the key for the group member lookup and the receipt
     * queries, and it becomes "b_from" when a call is started.
     */
    public String messageData;
    public RecyclerViewAdapter adapter;


    public Toolbar toolbar = null;

    /**
     * Set in onCreate from getGroupMemberContact(messageData); while it is null, calls are started
     * without the attributes extra.
     */
    public GimContact contact = null;

    /**
     * Method to initialise audio call activity.
     *
     * @param v View required.
     */
    public void audioCall(View v) {
        Intent call = new Intent(getApplicationContext(), CallActivity.class);
        // Marks this side as the one placing the call; "b_call_type_video" false makes it audio
        // only.
        call.putExtra("b_call_initiator", true);
        call.putExtra("b_call_type_video", false);
        call.putExtra("b_from", messageData);
        // The name, designation and photo travel as one JSON string under "b_call_attributes",
        // because the Intent carries strings and not a Map.
        if (contact != null) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("name", contact.getName());
            attributes.put("designation", contact.getDesignation());
            attributes.put("photo", contact.getPhoto());
            Gson fileTransferSerializer = new Gson();
            String serializedAttrString = fileTransferSerializer.toJson(attributes);
            call.putExtra("b_call_attributes", serializedAttrString);
        }
        startActivity(call);
        // Closing this screen after the call starts means leaving CallActivity does not come back
        // to the receipt view.
        finish();
    }

    /**
     * Row holder for list_item_receipt_contact: line3 holds the name, line2 the time and imView
     * the avatar.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public TextView nameText;
        public ImageView avatarImage;

        public ContactViewHolder(View itemView) {
            super(itemView);
            this.avatarImage = itemView.findViewById(R.id.imView);
            this.nameText = itemView.findViewById(R.id.line3);
            this.dateText = itemView.findViewById(R.id.line2);
            // Only two of the three text lines are used, so line1 is removed from the layout
            // rather than left blank.
            itemView.findViewById(R.id.line1).setVisibility(View.GONE);
        }

        public TextView getDateView() {
            return dateText;
        }

        public ImageView getAvatarView() {
            return avatarImage;
        }

        public TextView getNameView() {
            return nameText;
        }
    }

    /**
     * Lists the GimContact rows for one receipt kind; it keeps the caller's list reference, and a
     * null list shows as zero rows.
     */
    public class ReceiptAdapter extends RecyclerView.Adapter<ContactViewHolder> {
        public List<GimContact> contacts;
        public Context context;

        public ReceiptAdapter(List<GimContact> contacts, Context context) {
            this.context = context;
            this.contacts = contacts;
            initialize();
        }

        public final void initialize() {
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {

            // position is always below getItemCount, so the get is in range for a non-null list.
            GimContact contact = contacts.get(position);
            holder.getNameView().setText(contact.getName());
            BaseRequestOptions<RequestOptions> optionsOptionsBuilder = new RequestOptions();
            optionsOptionsBuilder.placeholder(R.drawable.blues);
            // The error image is chosen from gender: null gives blues, and a value containing "O"
            // also gives blues, because that test runs first. Any other value containing "M" gives
            // men, and everything else gives female. For example, "F" gives female and "MO" gives
            // blues.
            optionsOptionsBuilder.error((contact.getGender() != null) ? (contact.getGender().contains("O") ? R.drawable.blues : (contact.getGender().contains("M") ? R.drawable.men : R.drawable.female)) : R.drawable.blues);
            GlideUrl glideUrl = null;
            // A null or empty photo URL falls back to the server's default profile image, which
            // still gets the same Authorization header.
            if (contact.getPhoto() != null && !contact.getPhoto().isEmpty()) {
                // The bearer header is rebuilt from UserSession on every bind, so rows bound after a
                // token change send the newer token.
                glideUrl = new GlideUrl(contact.getPhoto(), new LazyHeaders.Builder().addHeader("Authorization", "Bearer " + UserSession.getToken()).build());
            } else {
                // Fall back to the default profile picture on the server
                String gimProfileUrl = PreferenceStore2.getBaseUrl(GIMApplication.getAppContext()) + "/resources/img/profile1.png";
                glideUrl = new GlideUrl(gimProfileUrl, new LazyHeaders.Builder().addHeader("Authorization", "Bearer " + UserSession.getToken()).build());
            }
            // The placeholder and error options are applied first, then CenterCrop fills the view
            // before RoundedCorners(20) rounds the cropped result.
            Glide.with(context).load(glideUrl).apply(optionsOptionsBuilder).apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20))).into(holder.getAvatarView());
            // Day-month-year, two spaces, then 24-hour time, in the device's default locale and
            // time zone.
            DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy  HH:mm", Locale.getDefault());
            // Date(long) reads getLastMessageTime as milliseconds since the epoch.
            Date date = new Date(contact.getLastMessageTime());
            holder.getDateView().setText(formatter.format(date));
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_item_receipt_contact, parent, false);
            return new ContactViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null contact list from the store shows as an empty list.
            if (contacts == null) {
                return 0;
            }
            return contacts.size();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_receipt);

        // When LOGGED_IN is missing or false, the user is sent to WelcomeActivity1 and
        // finishAffinity closes the activities in this task.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext()) ) {
            // User is not logged in
            Intent welcomeIntent = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(welcomeIntent);
            finishAffinity(); // Close all activities and exit the app
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        messageRecyclerView = findViewById(R.id.message_recyclerview);
        readList = findViewById(R.id.read_list);
        deliveredList = findViewById(R.id.delivered_list);
        // The up arrow this enables arrives as android.R.id.home and is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        messageData = intent.getStringExtra("DATA");
        stanza = intent.getStringExtra("STANZA");


        toolbar.setTitle("Message Info");
        setTitle("Message Info");
        ImageView header = findViewById(R.id.imagebanner);


        ContactManager manager = new ContactManager(getApplication());
        // The lookup may return null; audioCall and videoCall check for that before reading it.
        contact = manager.getGroupMemberContact(messageData);
        MessageStore2 store = new MessageStore2(getApplicationContext());
        ChatClass cc = store.findMessageByStanzaId(stanza);
        List<ChatClass> chatMessages = new ArrayList<>();
        // The message adapter expects a list, so the found message is wrapped in a one-element
        // list.
        chatMessages.add(cc);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        // These margins are read once here and reused at the two setMargins calls below, so all
        // three lists share the same margins.
        ViewGroup.MarginLayoutParams linearLayoutManagerParams = (ViewGroup.MarginLayoutParams) messageRecyclerView.getLayoutParams();
        linearLayoutManagerParams.setMargins(linearLayoutManagerParams.leftMargin, linearLayoutManagerParams.topMargin, linearLayoutManagerParams.rightMargin, linearLayoutManagerParams.bottomMargin);
        messageRecyclerView.setLayoutManager(linearLayoutManager);

        adapter = new RecyclerViewAdapter(this, chatMessages, messageRecyclerView, null);
        messageRecyclerView.setItemViewCacheSize(20);
        messageRecyclerView.setDrawingCacheEnabled(true);
        messageRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        messageRecyclerView.setHasFixedSize(false);
        messageRecyclerView.setAdapter(adapter);
        // This local shadows the readList field, which is why the RecyclerView is reached as
        // this.readList below.
        List<GimContact> readList = store.getReceiptContacts(messageData, stanza, true);
        List<GimContact> deliverList = store.getReceiptContacts(messageData, stanza, false);
        // Labels are hidden for a null or empty result; the adapters are still attached and show
        // zero rows.
        if (readList == null || readList.size() == 0)
            findViewById(R.id.read_list_label).setVisibility(View.GONE);
        if (deliverList == null || deliverList.size() == 0)
            findViewById(R.id.delivered_list_label).setVisibility(View.GONE);
        ReceiptAdapter readAdapter = new ReceiptAdapter(readList, this);
        ReceiptAdapter deliveredAdapter = new ReceiptAdapter(deliverList, this);
        // Each RecyclerView needs its own LinearLayoutManager, because one manager cannot be
        // attached to two views at once.
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(this);
        ViewGroup.MarginLayoutParams lm1 = (ViewGroup.MarginLayoutParams) this.readList.getLayoutParams();
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
        ViewGroup.MarginLayoutParams lm2 = (ViewGroup.MarginLayoutParams) deliveredList.getLayoutParams();
        lm1.setMargins(linearLayoutManagerParams.leftMargin, linearLayoutManagerParams.topMargin, linearLayoutManagerParams.rightMargin, linearLayoutManagerParams.bottomMargin);
        lm2.setMargins(linearLayoutManagerParams.leftMargin, linearLayoutManagerParams.topMargin, linearLayoutManagerParams.rightMargin, linearLayoutManagerParams.bottomMargin);
        this.readList.setLayoutManager(linearLayoutManager1);
        this.readList.setHasFixedSize(false);
        this.readList.setAdapter(readAdapter);
        this.deliveredList.setLayoutManager(linearLayoutManager2);
        this.deliveredList.setHasFixedSize(false);
        this.deliveredList.setAdapter(deliveredAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home: {
                finish();
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method to initialise video call activity.
     *
     * @param v View required.
     */
    public void videoCall(View v) {
        Intent call = new Intent(getApplicationContext(), CallActivity.class);
        call.putExtra("b_call_initiator", true);
        // Same as audioCall apart from this flag, which requests a video call.
        call.putExtra("b_call_type_video", true);
        call.putExtra("b_from", messageData);
        if (contact != null) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("name", contact.getName());
            attributes.put("designation", contact.getDesignation());
            attributes.put("photo", contact.getPhoto());
            Gson fileTransferSerializer = new Gson();
            String serializedAttrString = fileTransferSerializer.toJson(attributes);
            call.putExtra("b_call_attributes", serializedAttrString);
        }
        startActivity(call);
        finish();
    }
}
