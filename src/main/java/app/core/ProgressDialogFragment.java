/*
 * Dialog fragment showing the progress layout in an untitled dialog that touches outside do not
 * dismiss; show and showProgress both open it through the base class's showDialog with the
 * activity's support FragmentManager, and hideProgress closes it with dismissDialog.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import in.nic.gimkerala.R;

public class ProgressDialogFragment extends BaseDialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature has to be requested before content is set, which the dialog fragment
        // does after this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_progress_dialog, container, false);
    }

    public void show(FragmentActivity host, String tag) {
        showDialog(host.getSupportFragmentManager(), tag);
    }

    public void showProgress(FragmentActivity host, String tag) {
        showDialog(host.getSupportFragmentManager(), tag);
    }

    public void hideProgress() {
        dismissDialog();
    }
}
