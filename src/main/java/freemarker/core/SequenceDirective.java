/*
 * Subclass of UnexpectedTypeException that fixes the expected-type details to sequences. Both
 * constructors pass the label "sequence" and the one-element argTypes array to the superclass; the
 * shorter one first substitutes CollectionUtils.EMPTY_OBJECT_ARRAY for args.
 */
package freemarker.core;

import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateSequenceModel;
import freemarker.template.utility.CollectionUtils;

public class SequenceDirective extends UnexpectedTypeException {
    /**
     * Holds a single expected argument type, a TemplateSequenceModel.
     */
    public static final Class[] argTypes = new Class[]{TemplateSequenceModel.class};

    /**
     * Uses CollectionUtils.EMPTY_OBJECT_ARRAY when the caller supplies no arguments.
     */
    public SequenceDirective(final Expression key, final TemplateModel base, final Environment env) throws TemplateException {
        this(key, base, CollectionUtils.EMPTY_OBJECT_ARRAY, env);
    }

    public SequenceDirective(final Expression key, final TemplateModel base, final Object[] args, final Environment env) throws TemplateException {
        // key, base, args and env reach the superclass unchanged; only the type label and argTypes
        // are fixed here.
        super(key, base, "sequence", argTypes, args, env);
    }
}
