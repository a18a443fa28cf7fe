/*
 * Shows and dismisses under an isAdded guard: while the fragment is added, showDialog does
 * nothing, so no second instance appears. dismissDialog uses state-loss dismissal, so it may run
 * after state is saved.
 */
package app.core;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A DialogFragment that is shown under a tag and dismissed only while it is attached.
 */
public class BaseDialogFragment extends DialogFragment {

    public void showDialog(FragmentManager manager, String tag) {
        if (!isAdded()) {
            show(manager, tag);
        }
    }

    public void dismissDialog() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
