/*
 * Builds a two-button alert in the myDialog theme. The Update button opens MyProfileActivity and
 * closes the dialog; the Later button only closes it.
 */
package app.core;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import in.nic.gimkerala.Activities.MyProfileActivity;
import in.nic.gimkerala.R;

/**
 * Shown on the home screen while the profile is in the limited "D" state: it leads to the profile
 * screen.
 */
public class PopupDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(requireActivity(), R.style.myDialog))
                .setTitle(R.string.popup_title)
                .setMessage(R.string.popup_message)
                .setPositiveButton(R.string.popup_update, (d, which) -> {
                    startActivity(new Intent(requireActivity(), MyProfileActivity.class));
                    dismiss();
                })
                .setNegativeButton(R.string.popup_later, (d, which) -> dismiss())
                .create();
        // Taps outside the dialog do nothing, so the buttons are the way the user closes it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
