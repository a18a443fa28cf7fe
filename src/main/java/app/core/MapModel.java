package app.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An adapter that exposes a {@link Map} as a template model.
 */
public class MapModel extends CollectionAdapter2 implements Value {
    public final static ResultMapper FACTORY = new ResultMapper() {
        @Override
        public Result map(Object obj, Converter freeMarkerWrapper) {
            // The object must be a Map and the converter a do_, or the cast throws.
            return new MapModel((Map) obj, (freemarker.ext.beans.do_) freeMarkerWrapper);
        }
    };

    public MapModel(Map map, freemarker.ext.beans.do_ wrapper) {
        super(map, wrapper);
    }

    @Override
    public Set keys() {
        Set keys = super.keys();
        // Keys are the union of the superclass keys and the map's own keys, and size counts this
        // union.
        keys.addAll(((Map) object).keySet());
        return keys;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object exec(List args) throws NoSuchItemException {
        // The first argument is unwrapped and used as the map key. A missing key wraps null, and
        // an empty argument list throws.
        Result obj = (Result) args.get(0);
        Object arg = unwrap(obj);
        return wrap(((Map) object).get(arg));
    }

    @Override
    public boolean isEmpty() {
        Map map = (Map) object;
        // Empty only when both the map and the superclass report empty.
        return map.isEmpty() && super.isEmpty();
    }

    @Override
    public int size() {
        return keys().size();
    }

    @Override
    public Result getMember(Map keys, Class genericType, String key) {
        Map map = (Map) object;
        Object value = map.get(key);
        // A null value may mean a missing key or a key mapped to null. containsKey tells them
        // apart, and only a missing key gives NOTHING.
        if (value == null) {
            // A one-character key may be stored as a Character
            if (key.length() == 1) {
                Character charKey = key.charAt(0);
                value = map.get(charKey);
                if (value == null && !map.containsKey(key) && !map.containsKey(charKey)) {
                    return BeanModel.NOTHING;
                }
            } else if (!map.containsKey(key)) {
                return BeanModel.NOTHING;
            }
        }

        return wrap(value);
    }
}
