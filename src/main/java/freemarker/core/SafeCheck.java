package freemarker.core;

import freemarker.core.Environment;
import app.core.ExecResult;
import app.core.Iterable;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

/**
 * Evaluates and checks the target, then tells whether it is an {@link Iterable} model.
 */
public class SafeCheck extends BuiltIn {

    @Override
    public TemplateModel _eval(Environment env) throws TemplateException {
        TemplateModel tm = target.eval(env);
        target.assertNonNull(tm, env);
        return (tm instanceof Iterable) ? ExecResult.TRUE : ExecResult.FALSE;
    }

}
