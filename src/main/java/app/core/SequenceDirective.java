package app.core;

import freemarker.core.Environment;
import freemarker.core.instanceof_;

public class SequenceDirective extends BaseDirective {
    /**
     * Holds a single expected argument type, a SequenceModel.
     */
    public static final Class[] argTypes = new Class[]{SequenceModel.class};

    /**
     * Uses Defaults.args when the caller supplies no arguments.
     */
    public SequenceDirective(final instanceof_ key, final TemplateModel base, final Environment env) throws TemplateEvalException {
        this(key, base, Defaults.args, env);
    }

    public SequenceDirective(final instanceof_ key, final TemplateModel base, final Object[] args, final Environment env) throws TemplateEvalException {
        super(key, base, "sequence", argTypes, args, env);
    }
}
