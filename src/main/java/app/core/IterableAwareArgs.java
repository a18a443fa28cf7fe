package app.core;

import freemarker.core.Environment;
import freemarker.core.instanceof_;

public class IterableAwareArgs extends BaseDirective {
    public static final Class[] ACCEPTED_TYPES = new Class[]{Sequence2.class, IndexedModel.class};

    public IterableAwareArgs(instanceof_ caller, TemplateModel model, Environment env) throws TemplateException2 {
        this(caller, model, Defaults.EMPTY_ARRAY, env);
    }

    public IterableAwareArgs(instanceof_ caller, TemplateModel model, Object[] paramNames, Environment env) throws TemplateException2 {
        super(caller, model, "sequence or collection", ACCEPTED_TYPES, withIterableHint(model, paramNames), env);
    }

    public IterableAwareArgs(Environment env, TypeUtils tu) {
        super(env, tu);
    }

    public static boolean isIterable(TemplateModel model) {
        return (model instanceof Sized)
                && (((Sized) model).getWrappedObject() instanceof Iterable);
    }

    public static Object[] withIterableHint(TemplateModel model, Object[] paramNames) {
        if (isIterable(model)) {
            int copyLen = paramNames != null ? paramNames.length : 0;
            Object[] elementsWithReminder = new Object[copyLen + 1];
            for (int i = 0; i < copyLen; i++) {
                elementsWithReminder[i] = paramNames[i];
            }
            elementsWithReminder[copyLen] = "The problematic value is a java.lang.Iterable. Using "
                    + "DefaultObjectWrapper(..., iterableSupport=true) as the object_wrapper setting of "
                    + "the FreeMarker configuration should solve this.";
            return elementsWithReminder;
        }
        return paramNames;
    }
}
