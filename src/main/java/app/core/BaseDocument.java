/*
 * Abstract document node whose parent is fixed at construction; each subclass supplies its own
 * Uri.
 */
package app.core;

import android.net.Uri;

public abstract class BaseDocument {
    public final BaseDocument parent;

    public BaseDocument(BaseDocument parent) {
        this.parent = parent;
    }

    public abstract Uri getUri();
}
