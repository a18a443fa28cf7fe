/*
 * Groups a zai key, an int index and a GoogleApi value into one record whose fields are set only
 * by the constructor.
 */
package app.core;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.zai;

public final class BindingEntry {
    public final zai key;

    public final int index;

    public final GoogleApi<?> value;

    public BindingEntry(final zai key, final int index, final GoogleApi<?> value) {
        this.key = key;
        this.index = index;
        this.value = value;
    }
}
