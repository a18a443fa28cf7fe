/*
 * Binds one row per entry of a JSONArray and writes two string fields of each entry into the
 * list_item_pubkey layout. The array is read by index on every bind and is never copied, so the
 * row count follows the array's current length.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists a contact's public keys as ContactManager.getChatKeys returns them: each entry has "D1",
 * where the key was seen (as a contact or in a group), and "D2", the key itself.
 */
public class PubKeyAdapter extends RecyclerView.Adapter<PubKeyAdapter.KeyHolder> {

    public final JSONArray keys;
    public final Context context;

    public PubKeyAdapter(JSONArray keys, Context context) {
        // A null array becomes an empty one, giving zero rows instead of a crash in
        // getItemCount().
        this.keys = keys == null ? new JSONArray() : keys;
        this.context = context;
    }

    @Override
    public KeyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_pubkey, parent, false);
        return new KeyHolder(view);
    }

    @Override
    public void onBindViewHolder(KeyHolder holder, int position) {
        JSONObject entry = keys.optJSONObject(position);
        // An entry that is missing or is not a JSON object is bound as an empty object, so the row
        // shows two blank fields instead of failing.
        if (entry == null) {
            entry = new JSONObject();
        }
        holder.label.setText(entry.optString("D1", ""));
        // Whitespace around the key, such as a trailing newline, is trimmed before display; the
        // label is shown as stored.
        holder.key.setText(entry.optString("D2", "").trim());
    }

    @Override
    public int getItemCount() {
        return keys.length();
    }

    public static class KeyHolder extends RecyclerView.ViewHolder {
        public final TextView label;
        public final TextView key;

        public KeyHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.key_label);
            key = itemView.findViewById(R.id.key_value);
        }
    }
}
