/*
 * Converter from Map.Entry to Object that adds no members of its own.
 */
package app.core;

import java.util.Map;

public final class MapEntryAdapter extends Converter<Map.Entry<Object, Object>, Object> {
}
