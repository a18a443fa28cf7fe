/*
 * Each box has its own instance, and all of them share the same array. Each change finds the box's
 * position in that array, then moves the focus or spreads pasted text from there.
 */
package app.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches one box of a row of one-digit OTP boxes: a typed digit moves the focus to the next box,
 * clearing a box moves it back to the previous one.
 */
public class OtpTextWatcher implements TextWatcher {

    public final EditText box;
    public final EditText[] boxes;

    public OtpTextWatcher(EditText box, EditText[] boxes) {
        this.box = box;
        this.boxes = boxes;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The search is by identity, and a box that is not in the array is left alone.
        int index = -1;
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] == box) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        String text = s.toString();
        if (text.length() > 1) {
            // A pasted code is spread over this box and the ones after it.
            box.removeTextChangedListener(this);
            box.setText(text.substring(0, 1));
            box.addTextChangedListener(this);
            // Pasting "1234" into the second of four boxes keeps 1 there, writes 2 and 3 into the
            // next two boxes and drops 4.
            for (int i = 1; i < text.length() && index + i < boxes.length; i++) {
                boxes[index + i].setText(text.substring(i, i + 1));
            }
            return;
        }
        // The last box keeps the focus after its digit.
        if (text.length() == 1 && index < boxes.length - 1) {
            boxes[index + 1].requestFocus();
        } else if (text.isEmpty() && index > 0) {
            boxes[index - 1].requestFocus();
        }
    }
}
