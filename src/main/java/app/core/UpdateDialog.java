/*
 * Bottom sheet fragment that builds its view in code, with no layout resource, each time
 * onCreateView runs. getDialogTag returns the constant TAG on every instance.
 */
package app.core;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A bottom sheet of the tile-layout screen: a short text and a button that closes it.
 */
public class UpdateDialog extends BottomSheetDialogFragment {

    public static final String TAG = "UpdateDialog";

    public String getDialogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, since setPadding takes them in that unit.
        root.setPadding(32, 24, 32, 24);

        TextView text = new TextView(inflater.getContext());
        text.setText("Update the tiles with the buttons below the screen.");
        text.setTextColor(Color.BLACK);
        root.addView(text);

        Button close = new Button(inflater.getContext());
        close.setText("Close");
        // dismiss closes this fragment's sheet.
        close.setOnClickListener(v -> dismiss());
        root.addView(close);
        return root;
    }
}
