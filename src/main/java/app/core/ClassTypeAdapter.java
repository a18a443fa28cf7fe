package app.core;

import freemarker.template.utility.ClassUtil;

/**
 * Formats a Class value through ClassUtil.getShortClassName with true passed as the second argument.
 */
public class ClassTypeAdapter extends TypeAdapter {
    public ClassTypeAdapter(Class aClass) {
        super(aClass);
    }


    @Override
    public String compute(Object value) {
        return ClassUtil.getShortClassName((Class<?>) value, true);
    }
}
