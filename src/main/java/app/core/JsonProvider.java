/*
 * Converts a ResourceEntry to a JSONObject, given an enabled flag.
 */
package app.core;

import org.json.JSONObject;

public interface JsonProvider {
    JSONObject toJson(ResourceEntry resourceEntry, boolean enabled);
}
