/*
 * AutoScrollHelper for a ListView that allows only vertical auto-scrolling and performs it through
 * ListViewCompat.scrollListBy.
 */
package app.core;

import androidx.core.widget.ListViewCompat;
import androidx.core.widget.AutoScrollHelper;
import android.widget.ListView;

public class ListViewScrollHelper extends AutoScrollHelper {
    public final ListView listView;

    public ListViewScrollHelper(ListView listView) {
        super(listView);
        this.listView = listView;
    }

    @Override
    public boolean canTargetScrollHorizontally(int i) {
        return false;
    }

    @Override
    public boolean canTargetScrollVertically(int direction) {
        ListView listView = this.listView;
        int count = listView.getCount();
        boolean z = false;
        if (count == 0) {
            return false;
        }
        int childCount = listView.getChildCount();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // One past the last visible position; e.g. count 20, first 15 and 5 children give 20, so
        // scrolling down then depends only on the last child's bottom.
        int lastVisiblePosition = firstVisiblePosition + childCount;
        if (direction > 0) {
            if (lastVisiblePosition < count || listView.getChildAt(childCount - 1).getBottom() > listView.getHeight()) {
                z = true;
            }
            return z;
        } else if (direction >= 0) {
            return false;
        } else {
            if (firstVisiblePosition > 0 || listView.getChildAt(0).getTop() < 0) {
                z = true;
            }
            return z;
        }
    }

    @Override
    public void scrollTargetBy(int currentY, int targetY) {
        ListViewCompat.scrollListBy(this.listView, targetY);
    }
}
