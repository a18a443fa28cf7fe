/*
 * Exposes a java.util.Map to FreeMarker templates as a string-capable bean model that can also be
 * called as a method. Template hash lookups go through invokeGenericGet, which looks the map up by
 * a String key. Method calls go through exec, which unwraps its first argument and uses that
 * object as the key. keySet, size and isEmpty combine the map's keys with the bean's own keys.
 */
package app.core;

import freemarker.ext.beans.BeanModel;
import freemarker.ext.beans.StringModel;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An adapter that exposes a {@link Map} as a template model.
 */
public class MapModel extends StringModel implements TemplateMethodModelEx {
    public final static ResultMapper FACTORY = new ResultMapper() {
        @Override
        public TemplateModel map(Object obj, ObjectWrapper freeMarkerWrapper) {
            return new MapModel((Map) obj, (freemarker.ext.beans.BeansWrapper) freeMarkerWrapper);
        }
    };

    public MapModel(Map map, freemarker.ext.beans.BeansWrapper wrapper) {
        super(map, wrapper);
    }

    @Override
    public Set keySet() {
        Set keys = super.keySet();
        // Map keys are merged into the bean keys. A name present in both is counted once because
        // the result is a Set, and size relies on that.
        keys.addAll(((Map) object).keySet());
        return keys;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object exec(List args) throws TemplateModelException {
        // Only the first argument is used. Calling with no arguments makes List.get throw
        // IndexOutOfBoundsException.
        TemplateModel obj = (TemplateModel) args.get(0);
        Object arg = unwrap(obj);
        // A key that is not in the map gives the wrapped form of null, not BeanModel.NOTHING.
        return wrap(((Map) object).get(arg));
    }

    @Override
    public boolean isEmpty() {
        Map map = (Map) object;
        // The model is empty only when the map and the bean's own key set are both empty.
        return map.isEmpty() && super.isEmpty();
    }

    @Override
    public int size() {
        return keySet().size();
    }

    @Override
    public TemplateModel invokeGenericGet(Map keys, Class genericType, String key) throws TemplateModelException {
        Map map = (Map) object;
        // A key mapped to null returns wrap(null). NOTHING is returned only when the key is truly
        // absent. For a map {'x'→5}, the key "x" misses as a String, hits as the Character 'x',
        // and returns wrap(5).
        Object value = map.get(key);
        if (value == null) {
            // A one-character key may be stored as a Character
            if (key.length() == 1) {
                Character charKey = key.charAt(0);
                value = map.get(charKey);
                // NOTHING is returned only when neither the String form nor the Character form is
                // a key.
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
