/*
 * Keeps positions in a TreeSet, so duplicates collapse and the selection stays in ascending order.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Selected row positions of a list adapter.
 */
public class SelectableAdapter {

    public final TreeSet<Integer> selected = new TreeSet<>();

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public void toggleSelection(int position) {
        // remove returns false when the position is absent, so each call flips the state: toggling
        // 3 twice leaves it unselected.
        if (!selected.remove(position)) {
            selected.add(position);
        }
    }

    public void clearSelection() {
        selected.clear();
    }

    public int getSelectedItemCount() {
        return selected.size();
    }

    public List<Integer> getSelectedItems() {
        // Returns an ascending copy, so callers may change the list without touching the
        // selection.
        return new ArrayList<>(selected);
    }
}
