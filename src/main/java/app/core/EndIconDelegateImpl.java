package app.core;

import com.google.android.material.textfield.TextInputLayout;

public class EndIconDelegateImpl extends EndIconDelegate {

    public EndIconDelegateImpl(TextInputLayout textInputLayout) {
        super(textInputLayout);
    }

    /**
     * Removes the listener, drawable and description together so nothing from the previous end
     * icon remains.
     */
    @Override
    public void reset() {
        textInputLayout.setEndIconOnClickListener(null);
        textInputLayout.setEndIconDrawable(null);
        textInputLayout.setEndIconContentDescription(null);
    }
}
