/*
 * Resolves a string from nested maps, using the module URI's text for the outer key and the name
 * for the inner key. It returns null when the module is null or the module has no map.
 */
package app.core;

import android.net.Uri;

import java.util.Map;

import javax.annotation.Nullable;

public final class ConfigurationResolver {
    public final Map<String, Map<String, String>> resources;

    public ConfigurationResolver(Map<String, Map<String, String>> resources) {
        this.resources = resources;
    }

    @Nullable
    public final String lookup(@Nullable Uri module, @Nullable String key, @Nullable String locale, String name) {
        if (module != null) {
            Map<String, String> map = this.resources.get(module.toString());
            if (map == null) {
                return null;
            }
            // The key and locale arguments play no part. String.valueOf turns a null name into
            // "null", and concatenating onto "" keeps the text unchanged.
            String suffix = String.valueOf(name);
            return map.get(suffix.length() != 0 ? "".concat(suffix) : new String(""));
        }
        return null;
    }
}
