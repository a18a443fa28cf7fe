package app.core;

/**
 * Formats a Class value through ClassUtil.getClassName with true passed as the second argument.
 */
public class ClassTypeAdapter extends TypeAdapter<Class<?>> {
    public ClassTypeAdapter(Class aClass) {
        super(aClass);
    }


    @Override
    public String format(Class<?> value) {
        return ClassUtil.getClassName(value, true);
    }
}
