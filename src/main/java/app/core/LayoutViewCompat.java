package app.core;

import android.annotation.SuppressLint;
import android.view.View;

/** Sets view bounds through View#setLeftTopRightBottom for as long as that method is available. */
public class LayoutViewCompat extends ViewLayoutBase {
	/**
	 * Static and shared by all instances. After the first NoSuchMethodError, every later call
	 * leaves the bounds unchanged.
	 */
	public static boolean leftTopRightBottomSupported = true;
	
	@SuppressLint("NewApi")
	@Override
	public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
		if(leftTopRightBottomSupported) {
			try
			{
				view.setLeftTopRightBottom(left, top, right, bottom);
			}
			catch(NoSuchMethodError e)
			{
				leftTopRightBottomSupported = false;
			}
		}
	}
}
