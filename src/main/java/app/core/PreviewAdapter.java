/*
 * Shows one row per file path, inflated from list_item_preview. Paths ending in an image extension
 * are loaded with Glide; other files get a placeholder icon. The adapter keeps the caller's list
 * itself, so a row removed here is gone from that list too. Removal is refused once only one file
 * remains, so this adapter never empties the list.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.nic.gimkerala.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The files staged for sending: a thumbnail (or a file icon) with the name and a button that
 * takes the file off the list. The screens read the list back (files / items) when sending.
 */
public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewHolder> {

    /**
     * files and items are two names for the list passed to the constructor, not copies of it.
     */
    public ArrayList<String> files;
    public ArrayList<String> items;
    public OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(String path, int position);
    }

    public PreviewAdapter(ArrayList<String> paths) {
        // A null argument gives a fresh empty list, so getItemCount() never dereferences null.
        this.files = paths != null ? paths : new ArrayList<String>();
        this.items = this.files;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    public static boolean isImage(String path) {
        String p = path.toLowerCase();
        // Lower-casing first makes the match case-insensitive: "IMG.JPG" becomes "img.jpg" and
        // counts as an image. Only the name's ending is checked, never the file's content.
        return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".gif") || p.endsWith(".webp") || p.endsWith(".bmp");
    }

    @NonNull
    @Override
    public PreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_preview, parent, false);
        return new PreviewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PreviewHolder holder, int position) {
        final String path = files.get(position);
        File file = new File(path);
        holder.nameView.setText(file.getName());
        if (isImage(path)) {
            Glide.with(holder.itemView.getContext()).load(file).centerCrop().into(holder.thumbView);
        } else {
            holder.thumbView.setImageResource(R.drawable.ic_file_placeholder);
        }
        // With a single file left the remove button is hidden, which matches the size check in the
        // click handler.
        holder.removeView.setVisibility(files.size() > 1 ? View.VISIBLE : View.GONE);
        holder.removeView.setOnClickListener(v -> {
            // The position is read at click time because the position passed to onBindViewHolder
            // goes stale once earlier rows are removed.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && files.size() > 1) {
                files.remove(pos);
                notifyItemRemoved(pos);
                // Every remaining row is rebound so it gets its current position. When the count
                // falls to one, the last row hides its remove button.
                notifyItemRangeChanged(0, files.size());
            }
        });
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(files.get(pos), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public static class PreviewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbView;
        public final TextView nameView;
        public final View removeView;

        public PreviewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.preview_thumb);
            nameView = itemView.findViewById(R.id.preview_name);
            removeView = itemView.findViewById(R.id.preview_remove);
        }
    }
}
