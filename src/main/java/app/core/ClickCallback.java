package app.core;

import android.view.View;

// callback that receives a view
public interface ClickCallback {
    /**
     * Called with the view that received the click.
     */
    void onViewClick(View view);
}
