/*
 * Finds the script subtag of a Locale after filling in likely subtags, with the mechanism chosen
 * by API level: ICU4J ULocale from API 24, reflective Locale-based calls into libcore.icu.ICU on
 * 21–23, and reflective string-tag calls below 21. The static initializer looks up the reflected
 * methods once, and getScript2 and the two string helpers read them from the shared static fields.
 */
package app.core;

import android.icu.util.ULocale;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public final class LocaleScripts {

    /**
     * Set only below API 21, and null there if the lookup failed.
     */
    public static Method getScriptMethod;
    /**
     * Takes a String tag below 21 and a Locale on 21–23; it stays null from 24 up.
     */
    public static Method addLikelySubtagsMethod;

    // Before API 24 the likely-subtag lookup is reached through the hidden ICU class by reflection
    static {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                Class<?> icu = Class.forName("libcore.icu.ICU");
                getScriptMethod = icu.getMethod("getScript", String.class);
                addLikelySubtagsMethod = icu.getMethod("addLikelySubtags", String.class);
            } catch (Exception e) {
                getScriptMethod = null;
                addLikelySubtagsMethod = null;
            }
        } else if (Build.VERSION.SDK_INT < 24) {
            try {
                Class<?> icu = Class.forName("libcore.icu.ICU");
                addLikelySubtagsMethod = icu.getMethod("addLikelySubtags", Locale.class);
            } catch (Exception e) {
                // On 21–23 a missing method fails class loading, while below 21 the fields just
                // fall back to null.
                throw new IllegalStateException(e);
            }
        }
    }

    public static String getScript2(Locale locale) {
        if (Build.VERSION.SDK_INT >= 24) {
            ULocale likely = ULocale.addLikelySubtags(ULocale.forLocale(locale));
            return likely.getScript();
        } else if (Build.VERSION.SDK_INT >= 21) {
            try {
                Locale likely = (Locale) addLikelySubtagsMethod.invoke(null, locale);
                return likely.getScript();
            } catch (InvocationTargetException | IllegalAccessException e) {
                // If the reflective call fails, this returns the locale's own script without
                // likely-subtag expansion.
                return locale.getScript();
            }
        } else {
            String likelyTag = addLikelySubtagsTag(locale);
            if (likelyTag != null) {
                return getScriptFromTag(likelyTag);
            }
        }

        // Reached below API 21 only when the reflected call itself returned null.
        return null;
    }

    public static String addLikelySubtagsTag(Locale locale) {
        String tag = locale.toString();
        try {
            if (addLikelySubtagsMethod != null) {
                return (String) addLikelySubtagsMethod.invoke(null, tag);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {

        }
        // Without the method, or when the call fails, the unexpanded tag comes back, such as
        // "en_US" for Locale.US.
        return tag;
    }
    
    public static String getScriptFromTag(String likelyTag) {
        try {
            if (getScriptMethod != null) {
                return (String) getScriptMethod.invoke(null, likelyTag);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {

        }
        // Null when the method is absent or the call fails.
        return null;
    }
}
