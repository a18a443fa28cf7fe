/*
 * Static wrapper returning ContextCompat.getColor's packed ARGB int for a colour resource id.
 */
package app.core;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Resolves a colour resource against the context's theme.
 */
public class ColorHelper {

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
