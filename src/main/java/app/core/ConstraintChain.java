/*
 * Groups constraint widgets into a chain with a numeric id and orientation, and measures the span
 * the chain occupies by running a constraint solve. Widgets are collected through addWidget, which
 * skips duplicates. measureChain hands them to solveChain, which loads the parent container and
 * the widgets into the given LinearSystem, minimizes it, reads the container's extent and resets
 * the solver. propagateTo copies this chain's widgets into another chain and stamps that chain's
 * id as their group. resolve uses parentId to do that merge across a list of chains and drops
 * chains that hold no widgets.
 */
package app.core;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.widgets.Chain;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A way to group widgets into chains
 */
public class ConstraintChain {
    public ArrayList<ConstraintWidget> widgets = new ArrayList<>();

    public class WidgetEntry {
        public WidgetEntry(ConstraintWidget w, LinearSystem c, int orientation) {
            // Reads the solved anchor values of the widget; the results are not kept
            new WeakReference<>(w);
            c.getObjectVariableValue(w.mLeft);
            c.getObjectVariableValue(w.mTop);
            c.getObjectVariableValue(w.mRight);
            c.getObjectVariableValue(w.mBottom);
            c.getObjectVariableValue(w.mBaseline);
        }
    }

    public int id = -1;
    public int orientation = 0;
    /**
     * Stays null until solveChain runs, then holds one entry per solved widget, in list order.
     */
    public ArrayList<WidgetEntry> entries = null;
    /**
     * Shared by all chains: each constructor call takes the current value and increments it, so
     * ids run 0, 1, 2 in creation order.
     */
    public static int idCounter = 0;
    /**
     * Id of the chain this one was propagated into; -1 means none, which resolve checks before
     * merging.
     */
    public int parentId = -1;

    public void setIgnored(boolean value) {

    }

    /**
     * Expects a non-empty list whose first widget's parent is a ConstraintWidgetContainer; an
     * empty list would throw on get(0), which is why measureChain returns 0 first.
     */
    public final int solveChain(LinearSystem container, ArrayList<ConstraintWidget> listHolders, int orientation) {
        int offset = 0;
        ConstraintWidgetContainer container_widget = (ConstraintWidgetContainer) listHolders.get(0).getParent();

        // Clears earlier solver state so that only this container and these widgets are solved.
        container.reset();
        container_widget.addToSolver(container, false);
        for (int i = 0; i < listHolders.size(); i++) {
            ConstraintWidget w = listHolders.get(i);
            w.addToSolver(container, false);
        }
        // Chain constraints are added only when the container has recorded chains in the requested
        // direction.
        if (orientation == 0
                && container_widget.mHorizontalChainsSize > 0) {
            Chain.applyChainConstraints(container_widget, container, listHolders, 0);
        }
        if (orientation == 1
                && container_widget.mVerticalChainsSize > 0) {
            Chain.applyChainConstraints(container_widget, container, listHolders, 1);
        }
        {
            // A failing minimize is printed and swallowed, so the values read below may come from
            // an unsolved system.
            try {
                container.minimize();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        entries = new ArrayList<>();
        for (int i = 0; i < listHolders.size(); i++) {
            ConstraintWidget w = listHolders.get(i);
            WidgetEntry e = new WidgetEntry(w, container, orientation);
            entries.add(e);
        }
        // Values must be read before reset, which discards them. Any orientation other than 0,
        // including 2, measures the vertical extent. Example: left 0 and right 320 give an offset
        // of 320.
        if (orientation == 0) {
            int left = container.getObjectVariableValue(container_widget.mLeft);
            int widthStart = container.getObjectVariableValue(container_widget.mRight);
            container.reset();
            offset = widthStart - left;
        } else {
            int top = container.getObjectVariableValue(container_widget.mTop);
            int bottomStart = container.getObjectVariableValue(container_widget.mBottom);
            container.reset();
            offset = bottomStart - top;
        }
        return offset;
    }

    /**
     * Measure the size occupied by the chain
     *
     * @param container current constraint container
     * @param orientation whether it's horizontal or vertical
     * @return delta, in pixels
     */
    public int measureChain(LinearSystem container, int orientation) {
        if (widgets.size() == 0) return 0;
        return solveChain(container, widgets, orientation);
    }

    public boolean addWidget(ConstraintWidget widget) {
        if (widgets.contains(widget)) {
            return false;
        }
        widgets.add(widget);
        return true;
    }

    /**
     * propagate this chain into another one (when encountering a wrap)
     *
     * @param orientation the orientation to give to the chain
     * @param newConstraintChain the chain to which we propagate this chain members
     */
    public void propagateTo(int orientation, ConstraintChain newConstraintChain) {
        // addWidget skips widgets the target already holds, but their group id is still
        // overwritten.
        for (ConstraintWidget w : widgets) {
            newConstraintChain.addWidget(w);
            int id = newConstraintChain.getId();
            if (orientation == 0) {
                w.horizontalGroup = id;
            } else {
                w.verticalGroup = id;
            }
        }
        // This chain keeps its own widgets; only the link to the target is recorded.
        parentId = newConstraintChain.id;
    }

    /**
     * get the unique id of this chain
     *
     * @return id
     */
    public int getId() {
        return this.id;
    }

    /**
     * Merges into each chain in the list whose id equals parentId, then removes this chain from
     * the list if it holds no widgets.
     */
    public void resolve(ArrayList<ConstraintChain> chains) {
        int count = widgets.size();
        if (parentId != -1 && count > 0) {
            for (int i = 0; i < chains.size(); i++) {
                ConstraintChain chain = chains.get(i);
                if (parentId == chain.id) {
                    propagateTo(orientation, chain);
                }
            }
        }
        if (count == 0) {
            chains.remove(this);
        }
    }

    /**
     * Simple constructor
     *
     * @param orientation the chain orientation
     */
    public ConstraintChain(int orientation) {
        id = idCounter++;
        this.orientation = orientation;
    }

    /**
     * Get the chain orientation
     * @return the chain orientation
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Set the chain orientation
     * @param orientation chain orientation
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        // Example: a horizontal chain with id 3 holding widgets named a and b prints "Horizontal
        // [3] < a b >".
        String res = getOrientationName() + " [" + id + "] <";
        for (ConstraintWidget widget : widgets) {
            res += " " + widget.getDebugName();
        }
        res += " >";
        return res;
    }

    public final String getOrientationName() {
        if (orientation == 0) {
            return "Horizontal";
        } else if (orientation == 1) {
            return "Vertical";
        } else if (orientation == 2) {
            return "Both";
        }
        return "Unknown";
    }
}
