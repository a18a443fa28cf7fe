/*
 * Manages the views added over a photo editor container, using the shared PhotoEditorViewState.
 * showContent removes every added view and re-adds only the drawing view, then clears the added
 * and redo lists. clearHighlights removes a background and hides an image on each child, then
 * clears the current selection.
 */
package app.core;

import ja.burhanrashid52.photoeditor.DrawingView;
import ja.burhanrashid52.photoeditor.PhotoEditorViewState;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ViewContainerHelper {
    public final ViewGroup container;
    public final PhotoEditorViewState views;

    public ViewContainerHelper(ViewGroup viewGroup, PhotoEditorViewState dataSource2) {
        this.container = viewGroup;
        this.views = dataSource2;
    }

    public void showContent(DrawingView attachable) {
        for (int i = 0; i < this.views.getAddedViewsCount(); i++) {
            // Views are removed from the container by index while the state list stays intact; the
            // state is cleared only after the loop.
            this.container.removeView(this.views.getAddedView(i));
        }
        PhotoEditorViewState dataSource2 = this.views;
        // The drawing view is re-added only when the state listed it among the added views, since
        // the loop has just removed it.
        if (dataSource2.containsAddedView(attachable)) {
            this.container.addView(attachable);
        }
        this.views.clearAddedViews();
        this.views.clearRedoViews();
        if (attachable != null) {
            attachable.clearAll();
        }
    }

    public void clearHighlights() {
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childAt = this.container.getChildAt(i);
            // Children without this id return null and are skipped; setBackgroundResource(0)
            // removes the background.
            FrameLayout frameLayout = (FrameLayout) childAt.findViewById(ViewIds3.primaryViewId);
            if (frameLayout != null) {
                frameLayout.setBackgroundResource(0);
            }
            ImageView imageView = (ImageView) childAt.findViewById(ViewIds3.tertiaryViewId);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
        }
        this.views.clearCurrentSelectedView();
    }
}
