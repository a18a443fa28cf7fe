/*
 * Extends the platform Checkable contract with registration of a listener for check-state changes.
 */
package app.core;

import android.widget.Checkable;

public interface CheckableView extends Checkable {

    void setOnCheckedChangeListener(CheckedChangeListener listener);
}
