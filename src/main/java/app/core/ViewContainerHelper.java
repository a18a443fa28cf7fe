package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ViewContainerHelper {
    public final ViewGroup container;
    public final DataSource2 views;

    public ViewContainerHelper(ViewGroup viewGroup, DataSource2 dataSource2) {
        this.container = viewGroup;
        this.views = dataSource2;
    }

    public void showContent(Attachable attachable) {
        for (int i = 0; i < this.views.getViewCount(); i++) {
            this.container.removeView(this.views.getViewAt(i));
        }
        DataSource2 dataSource2 = this.views;
        if (dataSource2.select(attachable)) {
            this.container.addView(attachable);
        }
        this.views.notifyChanged();
        this.views.refresh();
        if (attachable != null) {
            attachable.onAttached();
        }
    }

    public void clearHighlights() {
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childAt = this.container.getChildAt(i);
            FrameLayout frameLayout = (FrameLayout) childAt.findViewById(ViewIds3.primaryViewId);
            if (frameLayout != null) {
                frameLayout.setBackgroundResource(0);
            }
            ImageView imageView = (ImageView) childAt.findViewById(ViewIds3.tertiaryViewId);
            if (imageView != null) {
                imageView.setVisibility(8);
            }
        }
        this.views.clearSelection();
    }
}
