/*
 * Lets callers pass in constraint widgets and containers one at a time, plus a reset call.
 */
package app.core;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

public interface ConstraintWidgetHelper {
    void addGroup(ConstraintWidgetContainer group);

    void addWidget(ConstraintWidget widget);

    void reset();
}
