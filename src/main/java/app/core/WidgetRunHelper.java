/*
 * Dependency node tied to a ConstraintLayout WidgetRun; it adds nothing beyond the parent
 * constructor.
 */
package app.core;

import androidx.constraintlayout.core.widgets.analyzer.WidgetRun;

public class WidgetRunHelper extends androidx.constraintlayout.core.widgets.analyzer.DependencyNode {
    public WidgetRunHelper(WidgetRun widgetRun) {
        super(widgetRun);
    }
}
