package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws a freehand path, smoothing it with quadratic curves.
 */
public class BrushShape extends BaseShape {
	
	@Override
	public String getName() {
		return "BrushShape";
	}

	@Override
	public void end() {
		getName();
	}

	/**
	 * Starts the path at the given point.
	 */
	@Override
	public void startShape(float x, float y) {
		getName();new StringBuilder().append("startShape@ ").append(x)
		.append(",").append(y);
		
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	 /**
	  * Extends the path once the point has moved at least the tolerance on either axis.
	  */
	   @Override
	   public void lineTo(float x, float y) {
	        float dx = Math.abs(x - lastX);
	        float dy = Math.abs(y - lastY);
	        if (dx >= tolerance || dy >= tolerance) {
	            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
	            lastX = x;
	            lastY = y;
	        }
	    }
	  

	 
	 /**
	  * Draws the path.
	  */
	@Override
	public void draw(Canvas canvas, Paint paint) {
		
		canvas.drawPath(path, paint);
		
	}

}
