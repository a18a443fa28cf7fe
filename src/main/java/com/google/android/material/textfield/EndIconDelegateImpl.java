/*
 * EndIconDelegate for a TextInputLayout, created with 0 as the base constructor's second argument.
 * initialize removes the end icon's click listener, drawable and content description.
 */
package com.google.android.material.textfield;

import com.google.android.material.textfield.TextInputLayout;

public class EndIconDelegateImpl extends EndIconDelegate {

    public EndIconDelegateImpl(TextInputLayout textInputLayout) {
        super(textInputLayout, 0);
    }

    @Override
    public void initialize() {
        textInputLayout.setEndIconOnClickListener(null);
        textInputLayout.setEndIconDrawable(null);
        textInputLayout.setEndIconContentDescription(null);
    }
}
