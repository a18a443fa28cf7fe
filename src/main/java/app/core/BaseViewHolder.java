/*
 * Base for a view holder that inflates its own layout when constructed, tags the root with its
 * view type and lets a delete button ask the ViewStackManager to remove it. Subclasses supply the
 * layout id, the view type and the bind and create hooks. createBinding returns gesture callbacks
 * for one container. A click clears the other highlights, highlights this view and records it as
 * the current selection; a long click calls bindItemView on the item view.
 */
package app.core;

import ja.burhanrashid52.photoeditor.MultiTouchListener;
import ja.burhanrashid52.photoeditor.PhotoEditorViewState;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ja.burhanrashid52.photoeditor.ViewType;

public abstract class BaseViewHolder {
    public final View itemView;
    public final ViewStackManager listener;

    public abstract void bindItemView(View view);

    public abstract ViewType getViewType();

    public abstract int getLayoutId();

    public abstract void onViewCreated(View v);

    /**
     * getLayoutId and onViewCreated are subclass overrides called from this constructor, so they
     * run before the subclass's own field initializers and constructor body and must not rely on
     * them.
     */
    public BaseViewHolder(Context context, ViewStackManager listener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (getLayoutId() == 0) {
            throw new UnsupportedOperationException("Layout id cannot be zero. Please define a layout");
        }
        // With a null parent, the inflated root gets no layout params from a parent, so the code
        // that adds it to a container must supply them.
        View inflate = inflater.inflate(getLayoutId(), (ViewGroup) null);
        this.itemView = inflate;
        this.listener = listener;
        onViewCreated(inflate);
        // Runs after onViewCreated, so the tag and the delete listener are applied to the view
        // once the subclass has prepared it.
        setupClickListener(inflate);
    }

    public static ViewStackManager getListenerOf(BaseViewHolder holder) {
        return holder.listener;
    }

    public static View getItemViewOf(BaseViewHolder holder) {
        return holder.itemView;
    }

    public final void setupClickListener(View itemView) {
        // The view type is stored on the root view so code that only holds the View can recover
        // which kind of holder created it.
        itemView.setTag(getViewType());
        ImageView deleteView = (ImageView) itemView.findViewById(ViewIds3.tertiaryViewId);
        // Layouts without this view get no delete action; nothing fails.
        if (deleteView != null) {
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseViewHolder.this.listener.removeView(BaseViewHolder.this);
                }
            });
        }
    }

    public void highlightSelection() {
        View textView = this.itemView.findViewById(ViewIds3.primaryViewId);
        View deleteView = this.itemView.findViewById(ViewIds3.tertiaryViewId);
        if (textView != null) {
            textView.setBackgroundResource(ja.burhanrashid52.photoeditor.R.drawable.rounded_border_tv);
            // Marks the text view as highlighted through its tag, separate from the view-type tag
            // on the root.
            textView.setTag(true);
        }
        if (deleteView != null) {
            deleteView.setVisibility(View.VISIBLE);
        }
    }

    public MultiTouchListener.OnGestureControl createBinding(ViewGroup container, final PhotoEditorViewState dataSource) {
        // One helper per binding, shared by both callbacks below.
        final ViewContainerHelper helper = new ViewContainerHelper(container, dataSource);
        return new MultiTouchListener.OnGestureControl() {
            @Override
            public void onLongClick() {
                BaseViewHolder.this.bindItemView(BaseViewHolder.getItemViewOf(BaseViewHolder.this));
            }

            @Override
            public void onClick() {
                // Clearing first means that after the click only this holder stays highlighted,
                // and then the data source points at its view.
                helper.clearHighlights();
                BaseViewHolder.this.highlightSelection();
                dataSource.setCurrentSelectedView(BaseViewHolder.getItemViewOf(BaseViewHolder.this));
            }
        };
    }

    public View getItemView() {
        return this.itemView;
    }
}
