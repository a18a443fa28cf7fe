/*
 * Holds a Context given at construction as a public field, with no behaviour.
 */
package app.core;

import android.content.Context;

public final class ContextBoundService {
    public final Context context;

    public ContextBoundService(Context context) {
        this.context = context;
    }
}
