/*
 * Keeps a ViewGroup and a PhotoEditorViewState in step: a view added, updated or removed here
 * changes both. Removed views go onto the state's redo stack, and the optional listener hears of
 * each add or remove with the new count of added views. Undo pops the newest added view, except
 * that a DrawingView on top handles undo itself.
 */
package app.core;

import ja.burhanrashid52.photoeditor.DrawingView;
import ja.burhanrashid52.photoeditor.PhotoEditorViewState;
import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ja.burhanrashid52.photoeditor.ViewType;

public class ViewStackManager {
    public final ViewGroup container;
    public OnPhotoEditorListener stackListener;
    public final PhotoEditorViewState viewStack;

    public ViewStackManager(ViewGroup viewGroup, PhotoEditorViewState dataSource) {
        this.container = viewGroup;
        this.viewStack = dataSource;
    }

    public void updateView(View view) {
        this.container.updateViewLayout(view, view.getLayoutParams());
        this.viewStack.replaceAddedView(view);
    }

    public void addView(BaseViewHolder baseViewHolder) {
        View itemView = baseViewHolder.getItemView();
        // -2 is WRAP_CONTENT for both sizes, and rule 13 with -1 sets CENTER_IN_PARENT to true, so
        // each new view starts centered. The container must accept RelativeLayout parameters.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(13, -1);
        this.container.addView(itemView, layoutParams);
        this.viewStack.addAddedView(itemView);
        OnPhotoEditorListener stackListener2 = this.stackListener;
        if (stackListener2 != null) {
            stackListener2.onAddViewListener(baseViewHolder.getViewType(), this.viewStack.getAddedViewsCount());
        }
    }

    public void removeView(BaseViewHolder baseViewHolder) {
        View itemView = baseViewHolder.getItemView();
        // Views the state does not track are ignored, with no callback.
        if (this.viewStack.containsAddedView(itemView)) {
            this.container.removeView(itemView);
            this.viewStack.removeAddedView(itemView);
            this.viewStack.pushRedoView(itemView);
            OnPhotoEditorListener stackListener2 = this.stackListener;
            if (stackListener2 != null) {
                stackListener2.onRemoveViewListener(baseViewHolder.getViewType(), this.viewStack.getAddedViewsCount());
            }
        }
    }

    public OnPhotoEditorListener getListener() {
        return this.stackListener;
    }

    public void setListener(OnPhotoEditorListener stackListener2) {
        this.stackListener = stackListener2;
    }

    public boolean undoLastView() {
        if (this.viewStack.getAddedViewsCount() > 0) {
            PhotoEditorViewState dataSource = this.viewStack;
            View view = dataSource.getAddedView(dataSource.getAddedViewsCount() - 1);
            // A DrawingView on top keeps its place and its own undo result is returned, leaving
            // the stack and listener untouched.
            if (view instanceof DrawingView) {
                return ((DrawingView) view).undo();
            }
            PhotoEditorViewState dataSource2 = this.viewStack;
            dataSource2.removeAddedView(dataSource2.getAddedViewsCount() - 1);
            this.container.removeView(view);
            this.viewStack.pushRedoView(view);
            // The listener is told only when the view's tag is a ViewType, the only source of a
            // type available here.
            if (this.stackListener != null) {
                Object tag = view.getTag();
                if (tag instanceof ViewType) {
                    this.stackListener.onRemoveViewListener((ViewType) tag, this.viewStack.getAddedViewsCount());
                }
            }
        }
        // True while views remain: with two added non-drawing views, one undo returns true and a
        // second returns false, as does a call on an empty stack.
        return this.viewStack.getAddedViewsCount() != 0;
    }
}
