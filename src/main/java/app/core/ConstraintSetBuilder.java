/*
 * Builds one ConstraintSet in memory through repeated calls, then pushes it onto a
 * ConstraintLayout in applyTo; nothing on screen changes until that call. The layout helpers
 * attach tile edges to the parent or to other tiles and size tiles with MATCH_CONSTRAINT. The
 * connect* methods and setRatio only forward to those helpers, so both sets of names write into
 * the same set.
 */
package app.core;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

/**
 * Collects the constraints of a grid of tiles inside one ConstraintLayout and applies them in one
 * go. Tiles are stacked in rows (placeAbove), a row holds one tile across the parent or two side
 * by side, and each tile takes a share of the parent's height. The connect* names are the same
 * operations under the names the meeting screen uses.
 */
public class ConstraintSetBuilder {

    public final int parentId;
    /**
     * Shared by every helper. Calls accumulate, and a later connect for the same view and side
     * replaces the earlier connection for that side.
     */
    public final ConstraintSet set = new ConstraintSet();

    public ConstraintSetBuilder(int parentId) {
        this.parentId = parentId;
    }

    /** The tile fills the whole parent. */
    public void fillParent(int id) {
        set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        // MATCH_CONSTRAINT (0dp) lets the four parent connections set the size, so the tile
        // stretches to the parent's edges.
        set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT);
        set.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT);
    }

    /** The tile below starts where the tile above ends. */
    public void placeAbove(int aboveId, int belowId) {
        // Only the top edge of the lower tile is set here; its bottom and height come from other
        // calls such as setHeightPercent or alignBottomToParent.
        set.connect(belowId, ConstraintSet.TOP, aboveId, ConstraintSet.BOTTOM);
    }

    public void alignTopToParent(int id, int parent) {
        set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
    }

    public void alignBottomToParent(int id, int parent) {
        set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
    }

    /** The tile spans the parent's width. */
    public void alignSidesToParent(int id, int parent) {
        set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT);
    }

    /** The tile's height is the given fraction of the parent's height. */
    public void setHeightPercent(int id, float percent) {
        // All three steps are needed, because a percent height only takes effect on a
        // MATCH_CONSTRAINT height whose default mode is percent. Example: 0.5f gives half the
        // parent's height and 0.25f gives a quarter.
        set.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT);
        set.constrainDefaultHeight(id, ConstraintSet.MATCH_CONSTRAINT_PERCENT);
        set.constrainPercentHeight(id, percent);
    }

    /** Two tiles share the parent's width, the first on the start side. */
    public void placeSideBySide(int startId, int endId) {
        set.connect(startId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        // Linking each tile's facing edge to the other in both directions forms a horizontal chain
        // between the parent's edges. With both widths set to MATCH_CONSTRAINT, the chain divides
        // the parent's width between the two tiles.
        set.connect(startId, ConstraintSet.END, endId, ConstraintSet.START);
        set.connect(endId, ConstraintSet.START, startId, ConstraintSet.END);
        set.connect(endId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        set.constrainWidth(startId, ConstraintSet.MATCH_CONSTRAINT);
        set.constrainWidth(endId, ConstraintSet.MATCH_CONSTRAINT);
    }

    public void connectToParent(int id) {
        fillParent(id);
    }

    public void connectBelow(int aboveId, int belowId) {
        placeAbove(aboveId, belowId);
    }

    /**
     * Pins the top edge to the parent, through alignTopToParent.
     */
    public void connectLeftToParent(int id, int parent) {
        alignTopToParent(id, parent);
    }

    /**
     * Pins the bottom edge to the parent, through alignBottomToParent.
     */
    public void connectRightToParent(int id, int parent) {
        alignBottomToParent(id, parent);
    }

    /**
     * Spans the parent's width by pinning the start and end edges, through alignSidesToParent.
     */
    public void connectTopToParent(int id, int parent) {
        alignSidesToParent(id, parent);
    }

    /**
     * The value is used as a fraction of the parent's height, not as a width-to-height ratio.
     */
    public void setRatio(int id, float ratio) {
        setHeightPercent(id, ratio);
    }

    public void connectSideBySide(int startId, int endId) {
        placeSideBySide(startId, endId);
    }

    /** Applies the constraints to the layout's children, animating the change when asked. */
    public void applyTo(ConstraintLayout layout, boolean animate) {
        // beginDelayedTransition must run before set.applyTo so the transition records the current
        // layout and animates to the new constraints; if it ran after, no change would be left to
        // capture.
        if (animate) {
            TransitionManager.beginDelayedTransition(layout);
        }
        set.applyTo(layout);
    }
}
