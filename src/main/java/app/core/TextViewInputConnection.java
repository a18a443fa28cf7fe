/*
 * Wraps an InputConnection for a TextView so that surrounding-text deletions go through
 * TextProcessor first. The constructor lets TextProcessor adjust the EditorInfo. Both delete
 * methods pass the TextView's current Editable to handleDeleteSurroundingText, with the last flag
 * telling whether the lengths count code points. They fall back to the wrapped connection only
 * when that call returns false.
 */
package app.core;

import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

/**
 * InputConnectionWrapper associated with a TextView.
 */
public final class TextViewInputConnection extends InputConnectionWrapper {
    public final TextView textView;

    public TextViewInputConnection(TextView textView, InputConnection target, EditorInfo outAttrs) {
        // false makes the wrapper immutable, so setTarget cannot replace this target later.
        super(target, false);
        this.textView = textView;
        TextProcessor.getInstance().onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return TextProcessor.
                handleDeleteSurroundingText(this, getEditable(), beforeLength, afterLength, false) ||
                super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        return TextProcessor.
                handleDeleteSurroundingText(this, getEditable(), beforeLength, afterLength, true) ||
                super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    public final Editable getEditable() {
        return textView.getEditableText();
    }
}
