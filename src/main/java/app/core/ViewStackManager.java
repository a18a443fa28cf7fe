package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ja.burhanrashid52.photoeditor.ViewType;

/**
 * Keeps the container's children and viewStack in step. The listener always gets the stack size
 * after the change.
 */
public class ViewStackManager {
    public final ViewGroup container;
    public StackListener stackListener;
    public final DataSource2 viewStack;

    public ViewStackManager(ViewGroup viewGroup, DataSource2 dataSource) {
        this.container = viewGroup;
        this.viewStack = dataSource;
    }

    public void updateView(View view) {
        this.container.updateViewLayout(view, view.getLayoutParams());
        this.viewStack.notifyViewUpdated(view);
    }

    public void addView(BaseViewHolder baseViewHolder) {
        View itemView = baseViewHolder.getItemView();
        // -2 is WRAP_CONTENT, and rule 13 with -1 is CENTER_IN_PARENT set to true, so each added
        // view starts centred.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(13, -1);
        this.container.addView(itemView, layoutParams);
        // The stack is updated before the listener runs, so the size it sees already counts the
        // new view.
        this.viewStack.onViewAdded(itemView);
        StackListener stackListener2 = this.stackListener;
        if (stackListener2 != null) {
            stackListener2.onViewAdded(baseViewHolder.getViewType(), this.viewStack.size());
        }
    }

    public void removeView(BaseViewHolder baseViewHolder) {
        View itemView = baseViewHolder.getItemView();
        // A view not in the stack is left alone and no listener call is made.
        if (this.viewStack.contains(itemView)) {
            this.container.removeView(itemView);
            this.viewStack.removeItem(itemView);
            this.viewStack.onViewRemoved(itemView);
            StackListener stackListener2 = this.stackListener;
            if (stackListener2 != null) {
                stackListener2.onViewRemoved(baseViewHolder.getViewType(), this.viewStack.size());
            }
        }
    }

    public StackListener getListener() {
        return this.stackListener;
    }

    public void setListener(StackListener stackListener2) {
        this.stackListener = stackListener2;
    }

    /**
     * If the top view is Attachable, its own undo result is returned and nothing is removed.
     * Otherwise the top view is removed and the result says whether views remain. An empty stack
     * gives false.
     */
    public boolean undoLastView() {
        if (this.viewStack.size() > 0) {
            DataSource2 dataSource = this.viewStack;
            View view = dataSource.get(dataSource.size() - 1);
            if (view instanceof Attachable) {
                return ((Attachable) view).undo();
            }
            DataSource2 dataSource2 = this.viewStack;
            dataSource2.removeAt(dataSource2.size() - 1);
            this.container.removeView(view);
            this.viewStack.onViewRemoved(view);
            if (this.stackListener != null) {
                Object tag = view.getTag();
                // Views without a ViewType tag are removed without telling the listener.
                if (tag instanceof ViewType) {
                    this.stackListener.onViewRemoved((ViewType) tag, this.viewStack.size());
                }
            }
        }
        return this.viewStack.size() != 0;
    }
}
