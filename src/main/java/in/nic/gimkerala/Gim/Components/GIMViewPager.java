/*
 * A ViewPager whose user swiping can be switched off with setSwipeEnabled. When swiping is off,
 * both touch handlers return false, so the pager neither takes touches from its children nor
 * scrolls, while code can still change the page.
 */
package in.nic.gimkerala.Gim.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The home screen's pager; swiping between tabs can be turned off.
 */
public class GIMViewPager extends ViewPager {

    public boolean swipeEnabled = true;

    public GIMViewPager(Context context) {
        super(context);
    }

    public GIMViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With swiping on, the normal pager behaviour decides.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
