/*
 * Reads one integer attribute from a view's XML attributes and default styles once, at
 * construction, and keeps it in value, using Integer.MAX_VALUE when the attribute is absent.
 */
package app.core;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class IntAttributeReader {
    public int value;

    public IntAttributeReader(View view, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        // With no attribute set, value keeps its field default of 0, not Integer.MAX_VALUE.
        if (attrs != null) {
            final TypedArray a = view.getContext()
                    .obtainStyledAttributes(
                            attrs,
                            ResourceIds2.RESOURCE_IDS,
                            defStyleAttr,
                            defStyleRes);
            value = a.getInteger(ResourceIds2.NONE, Integer.MAX_VALUE);
            // The TypedArray is recycled right after the single read.
            a.recycle();
        }
    }

    public int getValue() {
        return value;
    }
}
