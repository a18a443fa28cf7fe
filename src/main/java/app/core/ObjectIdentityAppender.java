/*
 * Appends a short identity label for an object to a StringBuilder: its simple class name, an
 * opening brace and its identity hash code in hex, or just "null" for null.
 */
package app.core;

public class ObjectIdentityAppender {
    public static void appendIdentity(final Object obj, final StringBuilder sb) {
        String hexString;
        if (obj == null) {
            hexString = "null";
        } else {
            String simpleName = obj.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the full name is cut after its last
            // '.' (char 46); e.g. "app.core.Foo$1" becomes "Foo$1".
            if (simpleName.length() <= 0) {
                simpleName = obj.getClass().getName();
                final int lastIndex = simpleName.lastIndexOf(46);
                if (lastIndex > 0) {
                    simpleName = simpleName.substring(lastIndex + 1);
                }
            }
            sb.append(simpleName);
            sb.append('{');
            hexString = Integer.toHexString(System.identityHashCode(obj));
        }
        sb.append(hexString);
    }
}
