/*
 * Shows gimoji items, each a label and an asset file name, in a RecyclerView. The constructor
 * fills two parallel lists from a JSON array. That array is either the one passed in, which is
 * also saved in preferences under GIMOJI_LIST, or the saved copy when none is passed. Binding
 * loads each file from the app's asset folder through Glide, with a placeholder, a centre crop and
 * 5-pixel rounded corners, and then sets the label text. Row clicks are sent, with that row's
 * label and file, to the listener given to setOnItemClickListener.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class GimojiAdapter extends RecyclerView.Adapter<GimojiAdapter.GimojiViewHolder> {

   /**
    * Parallel to files, so index i of each list describes the same item; getItemCount uses this
    * list's size.
    */
   public ArrayList<String> labels = new ArrayList<>();
   public ArrayList<String> files = new ArrayList<>();
   public LayoutInflater inflater;
   public OnGimojiClickListener onItemClickListener;

   // data to populate the RecyclerView with
   public GimojiAdapter(Context context, JSONArray gimojiArray, String category) {
      this.inflater = LayoutInflater.from(context);
      if (gimojiArray != null) {
         PreferenceStore2.putString("GIMOJI_LIST", gimojiArray.toString(), context);
      } else {
         // With no array passed in, the last saved array is reused. An empty or unreadable saved
         // string is logged and leaves the array null, so the loop below throws, the general catch
         // handles it, and both lists stay empty.
         try {
            gimojiArray = new JSONArray(PreferenceStore2.getString2("GIMOJI_LIST", "", context));
         } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
         }
      }
      try {
         // An entry that fails to parse stops the loop, but the entries read before it stay in the
         // lists.
         for (int i = 0; i < gimojiArray.length(); i++) {
            JSONObject gimojiObject2 = gimojiArray.getJSONObject(i);
            labels.add(gimojiObject2.getString("label"));
            files.add(gimojiObject2.getString("file"));
         }
      } catch (JSONException e) {
         AppLogger.logError(e.getMessage(), e);
      } catch (Exception e) {
         AppLogger.logError(e.getMessage(), e);
      }
   }

   // inflates the row layout from xml when needed
   @Override
   public GimojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = inflater.inflate(R.layout.content_chat_ui_extras_gmoji_item, parent, false);
      return new GimojiViewHolder(view);
   }

   // binds the data to views as they come onscreen
   @Override
   public void onBindViewHolder(GimojiViewHolder holder, int position) {

      ((RequestBuilder) Glide.with(GIMApplication.getAppContext()).load(Uri.parse("file:///android_asset/" + files.get(position))).apply(new RequestOptions().placeholder(R.drawable.ic_gimojis).transform(new CenterCrop(), new RoundedCorners(5))).lock()).into(holder.image);
      holder.text.setText(labels.get(position));
   }



   // Define onClick Listener
   public void setOnItemClickListener(OnGimojiClickListener listener) {
      this.onItemClickListener = listener;
   }


   // total number of rows
   @Override
   public int getItemCount() {
      return labels.size();
   }

   // stores and recycles views as they are scrolled off screen
   public class GimojiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      public ImageView image;
      public TextView text;

      public GimojiViewHolder(View itemView) {
         super(itemView);
         image = itemView.findViewById(R.id.gmojiImage);
         text = itemView.findViewById(R.id.gimoji_text);
         // The holder registers itself as the click listener, so a tap anywhere on the row reaches
         // onClick.
         itemView.setOnClickListener(this);
      }

      @Override
      public void onClick(View view) {
         // Clicks made before any listener is set are ignored; getAdapterPosition gives the row's
         // position at the moment of the click.
         if (onItemClickListener != null) {
            onItemClickListener.onItemClick(view, labels.get(getAdapterPosition()), files.get(getAdapterPosition()));
         }
      }
   }


   public interface OnGimojiClickListener {
      void onItemClick(View view, String label, String file);
   }
}
