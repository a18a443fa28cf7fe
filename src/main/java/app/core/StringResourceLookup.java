/*
 * Looks up string resources by name within the package that owns ResourceIds.resourceId, using the
 * context's Resources.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;

import javax.annotation.Nullable;

public class StringResourceLookup {

    public final String packageName;
    public final Resources resources;

    public StringResourceLookup(Context context) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(context);
        this.resources = context.getResources();
        this.packageName = resources.getResourcePackageName(ResourceIds.resourceId);
    }

    @Nullable
    public String getStringByName(String name) {
        int resId = resources.getIdentifier(name, "string", packageName);
        // getIdentifier reports an unknown name as 0, so the method returns null instead of
        // letting getString throw for an invalid id.
        if (resId == 0) {
            // Not found
            return null;
        }
        return resources.getString(resId);
    }

}
