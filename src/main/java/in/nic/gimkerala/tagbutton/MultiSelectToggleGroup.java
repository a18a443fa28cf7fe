/*
 * Lets a LinearLayout of CompoundButtons act as a multi-choice group. Each button added is hooked
 * with its own listener that keeps the set of checked ids current and passes each change on to one
 * group listener. check and clearCheck change buttons through setChecked, so they go through the
 * same listener path.
 */
package in.nic.gimkerala.tagbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A row of toggle buttons (any CompoundButton child) of which any number may be checked at once.
 */
public class MultiSelectToggleGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked);
    }

    public OnCheckedChangeListener listener;
    /**
     * A LinkedHashSet keeps ids in the order the buttons were checked and holds each id only once.
     */
    public final Set<Integer> checkedIds = new LinkedHashSet<>();

    public MultiSelectToggleGroup(Context context) {
        super(context);
    }

    public MultiSelectToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectToggleGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof CompoundButton) {
            // Children without an id get a generated one, since the checked set is keyed by id.
            if (child.getId() == View.NO_ID) {
                child.setId(View.generateViewId());
            }
            CompoundButton button = (CompoundButton) child;
            // A button that is already checked when added is counted, but the group listener is
            // not told.
            if (button.isChecked()) {
                checkedIds.add(button.getId());
            }
            // Replaces any checked-change listener the child already had.
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedIds.add(buttonView.getId());
                    } else {
                        checkedIds.remove(buttonView.getId());
                    }
                    if (listener != null) {
                        listener.onCheckedChanged(MultiSelectToggleGroup.this, buttonView.getId(), isChecked);
                    }
                }
            });
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Removal drops the id from the set, but the child keeps the listener set on it when it
        // was added.
        checkedIds.remove(child.getId());
    }

    public Set<Integer> getCheckedIds() {
        // Returns a copy, so callers cannot change the internal set.
        return new LinkedHashSet<>(checkedIds);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void check(int id, boolean checked) {
        View child = findViewById(id);
        // An id that is not a CompoundButton is ignored; setChecked fires the listener only when
        // the state really changes.
        if (child instanceof CompoundButton) {
            ((CompoundButton) child).setChecked(checked);
        }
    }

    public void clearCheck() {
        // Loops over a copy, because each uncheck removes its id from checkedIds during the loop.
        for (Integer id : getCheckedIds()) {
            check(id, false);
        }
    }
}
