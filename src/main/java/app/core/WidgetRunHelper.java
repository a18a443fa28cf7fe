package app.core;

import androidx.constraintlayout.solver.widgets.analyzer.WidgetRun;

/**
 * Passes the run straight to the superclass.
 */
public class WidgetRunHelper extends androidx.constraintlayout.solver.widgets.analyzer.do_ {
    public WidgetRunHelper(WidgetRun widgetRun) {
        super(widgetRun);
    }
}
