/*
 * Holds one list row's views so that binding code reuses them instead of searching the layout each
 * time.
 */
package app.core;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public TextView line3Text;
    public TextView line2Text;
    public ImageView imageView;
    public Button addButton;


    public ItemViewHolder(View itemView) {
        super(itemView);
        // Each lookup gives null if the row layout lacks the id, and a view of another type throws
        // ClassCastException here.
        line3Text = (TextView) itemView.findViewById(R.id.line3);
        line2Text = (TextView) itemView.findViewById(R.id.line2);
        imageView = (ImageView) itemView.findViewById(R.id.imView);
        addButton = (Button) itemView.findViewById(R.id.addButton);
    }
}
