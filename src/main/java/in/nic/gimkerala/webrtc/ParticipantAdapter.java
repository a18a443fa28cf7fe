/*
 * Holds the participants of a call as GimContact entries and binds each one to a row showing name
 * and photo. Each participant JSON carries a "name", a "callID" and a Base64 "externalUserParams"
 * string whose decoded JSON holds "username" and "photo". The methods decode that string, match
 * existing entries by username ignoring case, and then insert, replace or remove. addParticipant
 * and parseParticipants also return CallActivitySfu.ParticipantData keyed by callID. None of the
 * methods notifies the adapter, so the list on screen changes only when the caller refreshes it.
 */
package in.nic.gimkerala.webrtc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppLogger;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.CryptoUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder>{

    /**
     * The rows in display order, with at most one entry per username when entries are added
     * through the methods below.
     */
    public List<GimContact> contacts = new ArrayList<>();
    /**
     * Taken from the parent view when a row is created and used for Glide loads while binding.
     */
    public Context context;
    @Override
    public ParticipantViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        context = parent.getContext();
        View sView =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_partipant_contact, parent, false);

        return new ParticipantViewHolder(sView);
    }

    @Override
    public void onBindViewHolder(final ParticipantViewHolder holder, final int position) {
        try {
            final GimContact key = contacts.get(position);
            holder.nameText.setText(key.getName());
            BaseRequestOptions<RequestOptions> options = new RequestOptions();
            options.placeholder(R.drawable.background_fill);
            options.error(R.drawable.background_fill);

            GlideUrl imageUrl = new GlideUrl(key.getPhoto(), UserSession.authHeadersFor(key.getPhoto()));

            Glide.with(context).load(imageUrl)
                    .apply(options)
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20))).into(holder.photoView);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the first entry with the same username, ignoring case, in place so its position is
     * kept, and appends otherwise. A missing key or bad Base64 or JSON throws inside the try, and
     * the element is dropped silently.
     */
    public void upsertContact(JSONObject element){
        GimContact contact = new GimContact();
        try {

            String externalUserParamsBase64 = element.getString("externalUserParams");
            String decodedString = CryptoUtils.decodeBase64ToUtf8(externalUserParamsBase64);
            JSONObject externalUserParams = new JSONObject(decodedString);
            contact.setUserName(externalUserParams.getString("username"));
            contact.setPhoto(externalUserParams.getString("photo"));
            contact.setName(element.getString("name"));

            int index = 0;
            for (GimContact gC : contacts) {
                if (gC.getUserName().equalsIgnoreCase(contact.getUserName())) {
                    contacts.set(index, contact);
                    return;
                }
                index++;
            }

            contacts.add(contact);
        }catch (Exception e){
        }
    }

    /**
     * Parses like upsertContact but matches on username only. It scans from the end and removes
     * just the last match, and parse errors leave the list unchanged.
     */
    public void removeContact(JSONObject element){
        GimContact contact = new GimContact();
        try {

            String externalUserParamsBase64 = element.getString("externalUserParams");
            String decodedString = CryptoUtils.decodeBase64ToUtf8(externalUserParamsBase64);
            JSONObject externalUserParams = new JSONObject(decodedString);
            contact.setUserName(externalUserParams.getString("username"));
            contact.setPhoto(externalUserParams.getString("photo"));
            contact.setName(element.getString("name"));

            int index = contacts.size() - 1;
            for (int i = index; i >= 0; i--) {
                GimContact gC = contacts.get(i);
                if (gC.getUserName().equalsIgnoreCase(contact.getUserName())) {
                    contacts.remove(i);
                    break;
                }
            }

        }catch (Exception e){
        }
    }

    /**
     * Replaces or appends the contact like upsertContact. It returns ParticipantData for this
     * single participant: a username list, callID to {name, username} and callID to photo. The
     * result is null only when parsing fails.
     */
    public CallActivitySfu.ParticipantData addParticipant(JSONObject obj){
        GimContact contact = new GimContact();
        CallActivitySfu.ParticipantData participantData = null;
        try {
            String externalUserParamsBase64 = obj.getString("externalUserParams");
            String decodedString = CryptoUtils.decodeBase64ToUtf8(externalUserParamsBase64);

            JSONObject externalUserParams = new JSONObject(decodedString);
            Map participantsPair = new HashMap<>(); //key is callID, value is name and username of participant
            Map<String, String> participantGUIDPair = new HashMap<String, String>(); //key is callID, value is photo of participant
            ArrayList<String> participantsList = new ArrayList<String>();

            contact.setUserName(externalUserParams.getString("username"));
            contact.setPhoto(externalUserParams.getString("photo"));
            contact.setName(obj.getString("name"));
            boolean bAdd = false;
            int index = 0;
            // When other contacts exist, the data is built inside the loop. Otherwise it is built
            // in the block below, so either way a parsed participant gets a result.
            for (GimContact gC : contacts) {
                if (gC.getUserName().equalsIgnoreCase(contact.getUserName())) {
                    contacts.set(index, contact);
                    bAdd = true;
                }else{
                    participantsList.add(externalUserParams.getString("username"));
                    String[] Participants = new String[]{obj.getString("name"), externalUserParams.getString("username")};
                    participantsPair.put(obj.getString("callID"), Participants);
                    participantGUIDPair.put(obj.getString("callID"), externalUserParams.getString("photo"));
                    participantData = new CallActivitySfu.ParticipantData(participantsPair, participantsList,participantGUIDPair);
                }
                index++;
            }

            if (participantData == null) {
                participantsList.add(externalUserParams.getString("username"));
                String[] Participants = new String[]{obj.getString("name"), externalUserParams.getString("username")};
                participantsPair.put(obj.getString("callID"), Participants);
                participantGUIDPair.put(obj.getString("callID"), externalUserParams.getString("photo"));
                participantData = new CallActivitySfu.ParticipantData(participantsPair, participantsList,participantGUIDPair);
            }
            // bAdd is set only when an entry was replaced, so a new username is appended exactly
            // once.
            if(!bAdd) {
                contacts.add(contact);
            }
        }catch (Exception e){
        }
        return participantData;
    }


    /**
     * upsertContact catches its own errors. Only a failure reading the array stops the loop, and
     * elements added before it stay.
     */
    public void addContacts(JSONArray jsonArray){
        try {
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject element = jsonArray.getJSONObject(i);
                if (element != null) {
                    upsertContact(element);
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * Upserts each element, then records its username and maps its callID to {name, username}, in
     * array order. Photos are not collected here. On any error it logs and returns null, but
     * contacts upserted before the failure remain in the list.
     */
    public CallActivitySfu.ParticipantData parseParticipants(JSONArray jsonArray){
        Map participantsPair = new HashMap<>(); //key is callID, value is name and username of participant
        try {
            ArrayList<String> participantsList = new ArrayList<String>();
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject element = jsonArray.getJSONObject(i);
                if(element!=null){
                    upsertContact(element);
                    String decodedEUID = CryptoUtils.decodeBase64ToUtf8(element.getString("externalUserParams"));
                    JSONObject euid = new JSONObject(decodedEUID);
                    participantsList.add(euid.getString("username"));
                    String[] participantsPlusId = new String[]{element.getString("name"), euid.getString("username")};
                    participantsPair.put(element.getString("callID"), participantsPlusId);
                }
            }
            return new CallActivitySfu.ParticipantData(participantsPair,participantsList);
        }catch (Exception e){
            AppLogger.logError("Error:-"+e.getMessage(), e);
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Looks up the name and photo views once per row so binding does not search the layout again.
     */
    public static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageView photoView;

        public ParticipantViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.line3);
            photoView = itemView.findViewById(R.id.imView);

        }
    }
}
