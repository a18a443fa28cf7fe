/*
 * Built-in that evaluates its target and reports whether it is not a method: a TemplateMethodModel
 * gives FALSE and any other value gives TRUE.
 */
package freemarker.core;

import freemarker.core.Environment;
import app.core.ExecResult;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;

public class ConditionalNode extends BuiltIn {
    @Override
    public TemplateModel _eval(Environment env) throws TemplateException {
        TemplateModel condition = target.eval(env);
        // A null value is rejected before the type test, so a missing value raises an error
        // instead of giving TRUE.
        target.assertNonNull(condition, env);
        if (condition instanceof TemplateMethodModel) {
            return ExecResult.FALSE;
        } else {
            return ExecResult.TRUE;
        }
    }
}
