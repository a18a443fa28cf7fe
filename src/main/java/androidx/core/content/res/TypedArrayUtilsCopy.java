/*
 * Reads attributes from a TypedArray, but every read is gated on whether the start tag being
 * parsed names the attribute in the android namespace. Each getter first calls hasAttribute on the
 * parser. It then either reads the TypedArray with the matching accessor or returns the caller's
 * default, or null for the string, TypedValue and ColorStateList forms. The color getters check
 * the resolved TypedValue type to choose between a literal color and inflating a referenced
 * resource with the theme. obtainAttributes builds the TypedArray these getters read, styled
 * through the theme when one is given.
 */
package androidx.core.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

/**
 * Each getter reads the TypedArray only when the XML names the attribute in the android namespace.
 * Otherwise it returns the default, or null where no default is taken.
 */
public class TypedArrayUtilsCopy {

    /**
     * A color literal gives a single color. Anything else is inflated from the referenced
     * resource, and the result falls back to defaultColor when inflation returns null or the
     * attribute is absent.
     */
    public static ComplexColorCompat getComplexColorAttr(TypedArray a, XmlPullParser parser,
                                                                 Resources.Theme t, String name, int attrId, int defaultColor) {
        // The gate is the parser, not the TypedArray, so a value that reaches the array only
        // through a theme or style is ignored unless the tag itself names the attribute.
        final boolean hasAttr = hasAttribute(parser, name);
        if (hasAttr) {
            final TypedValue value = new TypedValue();
            // getValue fills in the resolved data and type, and the range test below uses the type
            // to tell a literal color from a resource reference.
            a.getValue(attrId, value);
            final int type = value.type;
            // This range covers every color literal format, so all literal colors take this
            // branch.
            if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return ComplexColorCompat.from(value.data);
            } else {
                final Resources res = a.getResources();
                // When the value is not a reference, getResourceId returns 0, and that 0 is what
                // inflate receives.
                final int id = a.getResourceId(attrId, 0);
                final ComplexColorCompat complexColor = ComplexColorCompat.inflate(res, id, t);
                if (complexColor != null) {
                    return complexColor;
                }
            }
        }
        // Reached both when the tag lacks the attribute and when inflation yields null, so both
        // cases end in the same single-color default.
        return ComplexColorCompat.from(defaultColor);
    }

    public static int getIntAttr(TypedArray a, XmlPullParser parser, String name, int attrId,
                                 int defaultValue) {
        final boolean hasAttr = hasAttribute(parser, name);
        if (hasAttr) {
            // The default is used here too, for the case where the tag names the attribute but the
            // array holds no value at that index.
            return a.getInt(attrId, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static int getColorAttr(TypedArray a, XmlPullParser parser, String name, int attrId,
                                   int defaultValue) {
        final boolean hasAttr = hasAttribute(parser, name);
        if (hasAttr) {
            // getColor accepts either a color literal or a color resource reference, and falls
            // back to the default for an index with no value.
            return a.getColor(attrId, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Retrieve a float attribute value.
     */
    public static float getFloatAttr(TypedArray a, XmlPullParser parser, String name, int attrId,
                                     float defaultValue) {
        final boolean hasAttr = hasAttribute(parser, name);
        if (hasAttr) {
            return a.getFloat(attrId, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns null when the attribute is absent, so callers can tell "unset" from any real value.
     */
    public static TypedValue peekTypedValue(TypedArray a, XmlPullParser parser, String name,
                                            int attrId) {
        final boolean hasAttr = hasAttribute(parser, name);
        if (hasAttr) {
            // peekValue can itself return null when the index holds no value, so a non-null result
            // needs both the named attribute and a stored value.
            return a.peekValue(attrId);
        } else {
            return null;
        }
    }

    public static boolean getBooleanAttr(TypedArray a, XmlPullParser parser, String name,
                                         int attrId, boolean defaultValue) {
        final boolean hasAttr = hasAttribute(parser, name);
        if (hasAttr) {
            return a.getBoolean(attrId, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static int getResourceIdAttr(TypedArray a, XmlPullParser parser, String name, int attrId,
                                        int defaultValue) {
        final boolean hasAttr = hasAttribute(parser, name);
        if (hasAttr) {
            return a.getResourceId(attrId, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static String getStringAttr(TypedArray a, XmlPullParser parser, String name,
                                       int attrId) {
        final boolean hasAttr = hasAttribute(parser, name);
        if (hasAttr) {
            // getString may also return null, so a null result does not prove the tag lacked the
            // attribute.
            return a.getString(attrId);
        } else {
            return null;
        }
    }

    /**
     * Returns null when absent. A color literal becomes a single-color list, and a reference is
     * inflated with the given theme.
     */
    public static ColorStateList getColorStateListAttr(TypedArray a, XmlPullParser parser,
                                                       Resources.Theme t, String name, int attrId) {
        final boolean hasAttr = hasAttribute(parser, name);
        if (hasAttr) {
            final TypedValue value = new TypedValue();
            a.getValue(attrId, value);
            // An unresolved theme attribute reference throws here instead of falling through to a
            // resource id of 0.
            if (value.type == TypedValue.TYPE_ATTRIBUTE) {
                throw new UnsupportedOperationException(
                        "Failed to resolve attribute at index " + attrId + ": " + value);
            }

            // A plain color value becomes a single-color list
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return getColorStateListFromValue(value);
            }

            // Otherwise inflate the ColorStateList from the referenced resource
            final Resources res = a.getResources();
            // This follows the same reference path as getComplexColorAttr, but a null from
            // inflation is returned as is, with no default.
            final int id = a.getResourceId(attrId, 0);
            return ColorStateListInflaterCompat.inflate(res, id, t);
        } else {
            return null;
        }
    }

    /**
     * Only the android namespace is checked, so attributes in any other namespace count as absent.
     */
    public static boolean hasAttribute(XmlPullParser parser, String attrName) {
        // Under the XmlPullParser contract, this needs the parser on a START_TAG with namespace
        // processing on. An attribute with the same local name but without the android namespace
        // URI is not found.
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android",
                attrName) != null;
    }

    /**
     * Without a theme, plain resource lookup is used and theme attributes are not resolved.
     */
    public static TypedArray obtainAttributes(Resources res, Resources.Theme theme, AttributeSet set,
                                                            int[] attrs) {
        // Plain obtainAttributes reads only the attribute set, so no theme styles the values.
        if (theme == null) {
            return res.obtainAttributes(set, attrs);
        }
        // Both default style arguments are 0, so only the attribute set and the theme supply
        // values.
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    /**
     * Uses value.data as one color for every state, so the value must already be a color type;
     * getColorStateListAttr checks this before calling.
     */
    public static ColorStateList getColorStateListFromValue(TypedValue value) {
        return ColorStateList.valueOf(value.data);
    }
}
