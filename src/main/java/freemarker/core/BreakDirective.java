/*
 * Built-in that evaluates its target expression and rejects a null result through assertNonNull.
 * It returns TRUE when the value is a TemplateBooleanModel and FALSE for any other model.
 */
package freemarker.core;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

public class BreakDirective extends BuiltIn {
    @Override
    public TemplateModel _eval(final Environment env) throws TemplateException {
        final TemplateModel evaluate = target.eval(env);
        target.assertNonNull(evaluate, env);
        if (evaluate instanceof TemplateBooleanModel) {
            return TemplateBooleanModel.TRUE;
        }
        return TemplateBooleanModel.FALSE;
    }


}
