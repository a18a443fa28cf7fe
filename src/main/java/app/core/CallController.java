/*
 * A bottom sheet listing participants through an adapter that attachAdapter must supply before the
 * sheet is shown, since onCreateView binds it. toggleSheet records the BottomSheetBehavior state,
 * and onStart applies it each time the dialog starts. The invite button launches a picker through
 * the hosting activity rather than the fragment, then closes the sheet. joinMeeting only closes
 * the sheet, posting the dismissal to the main thread.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The meeting call's participant sheet: the list of participants and a button that picks more
 * contacts to invite. The picked contacts come back to the hosting activity's onActivityResult
 * as request 399 for a video call and 401 for an audio call.
 */
public class CallController extends BottomSheetDialogFragment {

    public static final String TAG = "CallController";
    public static final int REQUEST_INVITE_VIDEO = 399;
    public static final int REQUEST_INVITE_AUDIO = 401;

    /**
     * Null until attachAdapter runs; the RecyclerView then gets no adapter and shows no rows.
     */
    private RecyclerView.Adapter<?> adapter;
    private boolean videoCall;
    /**
     * Starts expanded; toggleSheet overwrites it just before each show.
     */
    private int sheetPosition = BottomSheetBehavior.STATE_EXPANDED;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void attachAdapter(RecyclerView.Adapter<?> participantAdapter, boolean isVideoCall) {
        this.adapter = participantAdapter;
        this.videoCall = isVideoCall;
    }

    /**
     * True only while the dialog is added and showing, whatever the sheet's behaviour state is.
     */
    public boolean isExpanded() {
        return isAdded() && getDialog() != null && getDialog().isShowing();
    }

    public int getSheetPosition() {
        return sheetPosition;
    }

    /** Shows the sheet in the given BottomSheetBehavior state, or hides it when it is shown. */
    public void toggleSheet(FragmentManager fragmentManager, int position) {
        // When the sheet is already added, the call only hides it, and the position argument is
        // ignored.
        if (isAdded()) {
            dismissAllowingStateLoss();
            return;
        }
        sheetPosition = position;
        show(fragmentManager, TAG);
    }

    /** Invitations are on their way: the sheet makes room for the call. */
    public void joinMeeting() {
        // Posting to the main looper lets callers on any thread use this. isAdded is checked when
        // the task runs, so a sheet closed in the meantime is left alone.
        mainHandler.post(() -> {
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 24, 32, 24);

        TextView title = new TextView(inflater.getContext());
        title.setText("Participants");
        title.setTextColor(Color.BLACK);
        title.setTextSize(18f);
        root.addView(title);

        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        // Padding values are raw pixels, not dp.
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button invite = new Button(inflater.getContext());
        invite.setText("Add participant");
        invite.setOnClickListener(v -> pickParticipants());
        root.addView(invite);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplied on every start, so a sheet shown again opens in the state last given to
        // toggleSheet.
        if (getDialog() instanceof BottomSheetDialog) {
            ((BottomSheetDialog) getDialog()).getBehavior().setState(sheetPosition);
        }
    }

    private void pickParticipants() {
        Activity activity = getActivity();
        // Once the fragment has been detached there is no activity, and the button does nothing.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, "in.nic.gimkerala.Activities.GIMBroadcastMessage");
        intent.putExtra("TARGET", "FOR_RESULT");
        // Started on the activity, not the fragment, so the result reaches the activity's
        // onActivityResult with a request code chosen by videoCall. The target is named only by
        // its class string, with TARGET set to FOR_RESULT.
        activity.startActivityForResult(intent, videoCall ? REQUEST_INVITE_VIDEO : REQUEST_INVITE_AUDIO);
        // Closes the sheet once the picker has been launched.
        dismissAllowingStateLoss();
    }
}
