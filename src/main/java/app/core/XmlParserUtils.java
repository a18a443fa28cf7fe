/*
 * Static checks on an XmlPullParser's current event and attributes. None of them advance the
 * parser.
 */
package app.core;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParserUtils {

    /**
     * Returns {@code true} if the current event is a START_TAG.
     */
    public static boolean isStartTag(XmlPullParser parser) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG;
    }

    /**
     * Returns {@code true} if the current event is a START_TAG with a given name.
     */
    public static boolean isStartTagNamed(XmlPullParser parser, String name)
            throws XmlPullParserException {
        // The && means getName is compared only when the event is a start tag, where it holds the
        // element name.
        return isStartTag(parser) && parser.getName().equals(name);
    }

    /**
     * Returns {@code true} if the current event is a END_TAG.
     */
    public static boolean isEndTag(XmlPullParser parser) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_TAG;
    }

    /**
     * Returns {@code true} if the current event is a END_TAG with a given name.
     */
    public static boolean isEndTagNamed(XmlPullParser parser, String name)
            throws XmlPullParserException {
        return isEndTag(parser) && parser.getName().equals(name);
    }

    /** Finds a given attribute value, returns null if attribute is not found. */
    public static String findAttributeValue(XmlPullParser parser, String attributeNamespace) {
        // getAttributeCount is -1 unless the current event is START_TAG, so on any other event the
        // loop is skipped and null is returned.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // Whatever its name, the argument is matched only against attribute names, with
            // namespaces ignored. The first match wins.
            if (parser.getAttributeName(i).equals(attributeNamespace)) {
                return parser.getAttributeValue(i);
            }
        }

        return null;
    }
}
