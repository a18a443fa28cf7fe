/*
 * Maps a rectangle from a descendant view's coordinates into an ancestor ViewGroup's coordinates.
 * Each view's position, its parents' scroll and any view transform matrices are applied along the
 * way. A per-thread Matrix and RectF are reused, so these calls allocate nothing after the first
 * call on a thread.
 */
package app.core;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewGeometry {
    /**
     * Scratch objects shared by all calls on one thread; each call overwrites that thread's
     * objects.
     */
    public static final ThreadLocal<Matrix> matrixCache = new ThreadLocal<>();
    public static final ThreadLocal<RectF> rectFCache = new ThreadLocal<>();

    /**
     * Fills out with the descendant's full bounds from its own origin, then maps them into
     * parent's coordinates.
     */
    public static void getDescendantRect(ViewGroup parent, View descendant, Rect out) {
        out.set(0, 0, descendant.getWidth(), descendant.getHeight());
        mapRectToParent(parent, descendant, out);
    }

    public static void mapRectToParent(ViewGroup parent, View view, Rect rect) {
        ThreadLocal<Matrix> cache = matrixCache;
        Matrix matrix = cache.get();
        if (matrix == null) {
            matrix = new Matrix();
            cache.set(matrix);
        } else {
            // A reused matrix must be reset, since computeMatrixToAncestor only pre-multiplies
            // onto what it is given.
            matrix.reset();
        }
        computeMatrixToAncestor(parent, view, matrix);
        ThreadLocal<RectF> rectCache = rectFCache;
        RectF bounds = rectCache.get();
        if (bounds == null) {
            bounds = new RectF();
            rectCache.set(bounds);
        }
        // No reset is needed here, because set overwrites all four edges.
        bounds.set(rect);
        matrix.mapRect(bounds);
        // Adding 0.5 before the int cast makes a non-negative edge of 12.5 become 13 and one of
        // 12.4 become 12.
        rect.set((int) (bounds.left + 0.5f), (int) (bounds.top + 0.5f), (int) (bounds.right + 0.5f), (int) (bounds.bottom + 0.5f));
    }

    /**
     * The recursion climbs first, then each level pre-multiplies its parent's negative scroll, its
     * own left and top, and its own matrix, so the view's matrix acts first and the outermost
     * level acts last. Example: a view at left 10, top 20 inside P, where P has scrollY 5 and sits
     * at left 5, top 0 in the ancestor; point (0,0) goes to (10,20), then (10,15), then (15,15).
     * The ancestor's own scroll and position are never applied.
     */
    public static void computeMatrixToAncestor(ViewParent ancestor, View view, Matrix m) {
        ViewParent parent = view.getParent();
        if ((parent instanceof View) && parent != ancestor) {
            View parentView = (View) parent;
            computeMatrixToAncestor(ancestor, parentView, m);
            m.preTranslate(-parentView.getScrollX(), -parentView.getScrollY());
        }
        m.preTranslate(view.getLeft(), view.getTop());
        Matrix matrix = view.getMatrix();
        // Identity matrices are skipped because concatenating them changes nothing.
        if (!matrix.isIdentity()) {
            m.preConcat(matrix);
        }
    }
}
