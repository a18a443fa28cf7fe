/*
 * Turns raw touches on a RecyclerView's rows into tap and long-press callbacks that carry the
 * touched child view and its adapter position. Every event passes through onInterceptTouchEvent,
 * which feeds the shared GestureDetector. A single tap-up reported by the detector triggers
 * onItemClick. The detector's own long-press callback looks up the row under the finger and calls
 * onItemLongPress.
 */
package app.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    public ItemClickListener itemClickListener;
    public GestureDetector gestureDetector;

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);
    }

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report the tap back to
                // onInterceptTouchEvent.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && itemClickListener != null) {
                    itemClickListener.onItemLongPress(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        if (childView != null && itemClickListener != null && gestureDetector.onTouchEvent(e)) {
            //tap event
            itemClickListener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        // It never intercepts, so the RecyclerView still scrolls and its children still receive
        // their touches.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
