/*
 * Builds a themed list dialog with one row per known presence status. Tapping a row saves that
 * status and tells the optional callback, and the dialog then closes itself. Cancel only dismisses
 * the dialog.
 */
package app.core;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.PresenceStatus;
import in.nic.gimkerala.R;

import java.util.List;

/**
 * The status picker: the chosen PresenceStatus is saved as JSON under STATUS_MESSAGE and the
 * callback is told.
 */
public class DialogHelper extends BaseDialogFragment {

    public Callback callback;

    public interface Callback {
        void onAction();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is final because the click listener indexes it. Which gives the tapped row, and
        // it matches the same position in texts, since both come from this one list in the same
        // order.
        final List<PresenceStatus> statuses = PresenceStatus.getAllPresenceStatuses();
        String[] texts = new String[statuses.size()];
        for (int i = 0; i < statuses.size(); i++) {
            texts[i] = statuses.get(i).getStatusText();
        }
        return new AlertDialog.Builder(new ContextThemeWrapper(requireActivity(), R.style.myDialog))
                .setTitle(R.string.status_title)
                .setItems(texts, (d, which) -> {
                    // The value is written before the callback runs, so a listener that reads
                    // STATUS_MESSAGE sees the new choice.
                    PreferenceStore2.putString("STATUS_MESSAGE", new Gson().toJson(statuses.get(which)),
                            requireActivity().getApplicationContext());
                    // The callback is optional; without one, the choice is only saved.
                    if (callback != null) {
                        callback.onAction();
                    }
                    dismiss();
                })
                .setNegativeButton("CANCEL", (d, which) -> dismiss())
                .create();
    }
}
