/*
 * Type-mismatch error for places that expect a sequence or collection. When the bad value wraps a
 * java.lang.Iterable, the error description gets one more sentence pointing at the object wrapper
 * setting. Otherwise the caller's description parts pass through unchanged.
 */
package freemarker.core;

import freemarker.core.Environment;
import app.core.Sequence2;
import freemarker.ext.util.WrapperTemplateModel;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.utility.CollectionUtils;

public class IterableAwareArgs extends UnexpectedTypeException {
    /**
     * Passed to the superclass as the types that would have been accepted.
     */
    public static final Class[] ACCEPTED_TYPES = new Class[]{Sequence2.class, TemplateCollectionModel.class};

    public IterableAwareArgs(Expression caller, TemplateModel model, Environment env) throws InvalidReferenceException {
        // With no description parts, an Iterable value ends up with the hint as the only part.
        this(caller, model, CollectionUtils.EMPTY_OBJECT_ARRAY, env);
    }

    public IterableAwareArgs(Expression caller, TemplateModel model, Object[] paramNames, Environment env) throws InvalidReferenceException {
        super(caller, model, "sequence or collection", ACCEPTED_TYPES, withIterableHint(model, paramNames), env);
    }

    /**
     * For callers that have already built the error description; no Iterable hint is added.
     */
    public IterableAwareArgs(Environment env, _ErrorDescriptionBuilder tu) {
        super(env, tu);
    }

    public static boolean isIterable(TemplateModel model) {
        return (model instanceof WrapperTemplateModel)
                && (((WrapperTemplateModel) model).getWrappedObject() instanceof Iterable);
    }

    public static Object[] withIterableHint(TemplateModel model, Object[] paramNames) {
        if (isIterable(model)) {
            // A null paramNames counts as empty, which gives a one-element array holding only the
            // hint; two parts give a three-element array with the hint last.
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
        // Values that are not Iterable get the same array object back, null included.
        return paramNames;
    }
}
