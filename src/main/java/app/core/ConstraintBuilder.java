/*
 * Collects ConstraintLayout constraints for view ids in one ConstraintSet and then applies them to
 * a layout, optionally with an animated transition. Most helpers connect a view to the anchor id
 * given at construction. Callers queue any number of connections first and then call apply,
 * because nothing reaches the layout until applyTo runs.
 */
package app.core;

import android.os.Build;
import android.transition.TransitionManager;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

// Sides passed to connect: 1 left, 2 right, 3 top, 4 bottom.
public class ConstraintBuilder {
    public ConstraintSet constraints = new ConstraintSet();
    public int anchorId;

    public ConstraintBuilder(int anchorId) {
        this.anchorId = anchorId;
    }

    /**
     * Pins id to the anchor on all four sides: left and right with zero width through
     * connectHorizontal, then top and bottom.
     */
    public void connectAll(int id) {
        connectHorizontal(id, anchorId);
        connectTopToTop(id, anchorId);
        connectBottomToBottom(id, anchorId);
    }

    public void connectHorizontal(int id, int targetId) {
        connectHorizontalEdges(id, targetId, targetId);
    }

    public final void connectHorizontalEdges(int id, int startTargetId, int endTargetId) {
        // Width 0 is the match-constraint size, so the view stretches across the span between the
        // two edges it is connected to.
        constraints.constrainWidth(id, 0);
        constraints.connect(id, 1, startTargetId, 1);
        constraints.connect(id, 2, endTargetId, 2);
    }

    public void connectHorizontalPairDefault(int firstId, int secondId) {
        connectHorizontalPair(firstId, secondId, anchorId, anchorId);
    }

    /**
     * Chains two views side by side: first's right meets second's left and back again, so together
     * they fill the span from startTargetId to endTargetId, each with zero width.
     */
    public final void connectHorizontalPair(int firstId, int secondId, int startTargetId, int endTargetId) {
        constraints.constrainWidth(firstId, 0);
        constraints.constrainWidth(secondId, 0);
        constraints.connect(firstId, 1, startTargetId, 1);
        constraints.connect(firstId, 2, secondId, 1);
        constraints.connect(secondId, 2, endTargetId, 2);
        constraints.connect(secondId, 1, firstId, 2);
    }

    public void connectTopToTop(int id, int targetId) {
        constraints.connect(id, 3, targetId, 3);
    }

    public void connectBottomToBottom(int id, int targetId) {
        constraints.connect(id, 4, targetId, 4);
    }

    /**
     * Despite the name, this stacks first above second with both heights at zero, linking first's
     * bottom to second's top in both directions so they split the vertical space.
     */
    public void connectBottomToTop(int first, int second) {
        constraints.constrainHeight(first, 0);
        constraints.constrainHeight(second, 0);
        constraints.connect(first, 4, second, 3);
        constraints.connect(second, 3, first, 4);
    }

    /**
     * The bias only shifts the view when it is held on both left and right, as
     * connectHorizontalEdges does.
     */
    public void setBias(int id, float bias) {
        constraints.setHorizontalBias(id, bias);
    }

    public void apply(ConstraintLayout layout, boolean animate) {
        // beginDelayedTransition must run before applyTo so the change is captured and animated;
        // below KitKat, or with animate false, it is applied at once.
        if (animate && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            TransitionManager.beginDelayedTransition(layout);
        }
        constraints.applyTo(layout);
    }

    
}
