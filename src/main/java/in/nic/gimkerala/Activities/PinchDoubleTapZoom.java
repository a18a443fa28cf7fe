/*
 * Keeps one Matrix as the image transform, and currentZoom tracks the zoom relative to the fitted
 * size. Touch events go to both the scale and the gesture detector, and then single-finger moves
 * pan the matrix. Whenever the zoom comes back to minZoom, or the drawable or view size changes,
 * fitImage rebuilds the matrix from scratch so the image is centred and fits the view.
 */
package in.nic.gimkerala.Activities;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that zooms with two fingers or a double tap (which toggles between fit and twice the
 * size) and pans while zoomed.
 */
public class PinchDoubleTapZoom extends AppCompatImageView {

    public final Matrix zoomMatrix = new Matrix();
    public float minZoom = 1f;
    public float maxZoom = 3f;
    /**
     * Relative to the fitted image, not to the drawable's pixels: 1 means fit-centred and 2 means
     * twice that size.
     */
    public float currentZoom = 1f;
    public float lastX, lastY;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;

    public PinchDoubleTapZoom(Context context) {
        super(context);
        init(context);
    }

    public PinchDoubleTapZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above the minimum goes back to fit; otherwise it doubles, capped at
                // maxZoom. With min 1 and max 3, a tap at 1 targets 2 (factor 2), and a tap at 2.5
                // targets 1 (factor 0.4).
                float target = currentZoom > minZoom ? minZoom : Math.min(maxZoom, minZoom * 2f);
                zoomBy(target / currentZoom, e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * The new limit applies from the next zoom step; the current zoom is not clamped again.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void zoomBy(float factor, float focusX, float focusY) {
        // The requested zoom is clamped first and the factor is worked out again from it. Example:
        // current 2.5 times 1.5 gives 3.75, which is clamped to 3, so the real factor is 1.2.
        float target = Math.max(minZoom, Math.min(maxZoom, currentZoom * factor));
        factor = target / currentZoom;
        currentZoom = target;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        // Coming back to the minimum rebuilds the fit matrix, which also drops any pan offset left
        // over from zooming in.
        if (currentZoom == minZoom) {
            fitImage();
        } else {
            setImageMatrix(zoomMatrix);
        }
    }

    public void fitImage() {
        Drawable drawable = getDrawable();
        zoomMatrix.reset();
        currentZoom = minZoom;
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            // Fit-centre scale is the smaller of the two ratios. Example: view 1000x500 and image
            // 2000x500 give scale min(0.5, 1) = 0.5, then translate ((1000-1000)/2, (500-250)/2) =
            // (0, 125).
            float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            zoomMatrix.postScale(scale, scale);
            zoomMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                    (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        }
        setImageMatrix(zoomMatrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor can call this before field initialisers run, while zoomMatrix
        // is still null.
        if (zoomMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without a layout size fitImage cannot scale, so the fit is done again once the view has
        // been measured.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only when zoomed and not during a pinch, and lastX/lastY are
                // updated on every move so the next move starts from the current finger position.
                if (currentZoom > minZoom && !scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(zoomMatrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // Returning true consumes every event, so this view keeps receiving the moves and taps of
        // the gesture.
        return true;
    }
}
