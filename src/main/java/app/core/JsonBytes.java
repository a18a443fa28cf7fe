/*
 * Checks whether a value, or anything nested inside a JSONArray or JSONObject, is a byte array,
 * walking the structure depth-first and stopping at the first match. hasBytes is only a second
 * name for containsBytes.
 */
package app.core;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBytes {

    public static final Logger logger = Logger.getLogger(JsonBytes.class.getName());

    public static boolean containsBytes(Object obj) {
        if (obj == null) {
            return false;
        }
        // Any other type, including strings, numbers and JSONObject.NULL, ends as false.
        if (!(obj instanceof byte[])) {
            int i = 0;
            Iterator it;
            if (obj instanceof JSONArray) {
                JSONArray jSONArray = (JSONArray) obj;
                int length = jSONArray.length();
                while (i < length) {
                    try {
                        // Null array slots are passed on as null, which returns false, so they are
                        // skipped.
                        Object obj2 = jSONArray.isNull(i) ? null : jSONArray.get(i);
                        if (containsBytes(obj2)) {
                            return true;
                        }
                        i++;
                    } catch (JSONException e) {
                        // A read failure ends the whole search with false, even if later elements
                        // would hold bytes.
                        logger.log(Level.WARNING, "An error occured while retrieving data from JSONArray", e);
                        return false;
                    }
                }
            } else if (obj instanceof JSONObject) {
                JSONObject jSONObject = (JSONObject) obj;
                it = jSONObject.keys();
                while (it.hasNext()) {
                    try {
                        // For example, {"a":[1, bytes]} returns true after recursing into the
                        // array under key a.
                        if (containsBytes(jSONObject.get((String) it.next()))) {
                            return true;
                        }
                    } catch (JSONException e2) {
                        logger.log(Level.WARNING, "An error occured while retrieving data from JSONObject", e2);
                        return false;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public static boolean hasBytes(Object obj) {
        return containsBytes(obj);
    }
}
