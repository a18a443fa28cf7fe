package app.core;

import freemarker.core.Environment;

/**
 * Evaluates and checks the target, then tells whether it is an {@link Iterable} model.
 */
public class SafeCheck extends freemarker.core.break_ {

    @Override
    public TemplateModel yDfKw9Cts0(Environment env) throws TemplateException2 {
        TemplateModel tm = do__8.kNtBQIfJET(env);
        do__8.E8bi4wr5u2(tm, env);
        return (tm instanceof Iterable) ? ExecResult.TRUE : ExecResult.FALSE;
    }

}
