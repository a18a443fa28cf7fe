/*
 * One method carries the whole result, so the host needs no other callback.
 */
package app.core;

import java.util.List;

/**
 * Receives the entry chosen in CategoryPickerFragment: the ids the picker was created with, the
 * chosen entry's id, and whether it was selected.
 */
public interface SelectionListener {

    void onCategorySelected(List<String> ids, String category, boolean selected);
}
