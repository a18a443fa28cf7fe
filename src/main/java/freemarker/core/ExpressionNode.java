/*
 * Evaluates the built-in's target. When the target is a parenthesized expression, an undefined
 * reference gives null instead of an error; any other target lets the exception propagate.
 */
package freemarker.core;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

public abstract class ExpressionNode extends BuiltIn {
    public TemplateModel evaluate(Environment env) throws TemplateException {
        TemplateModel tm;
        if (target instanceof ParentheticalExpression) {
            // Fast invalid-reference mode is on only for this evaluation, and the finally block
            // restores the previous setting even if eval throws something else.
            boolean lazyAssignmentWasOn = env.setFastInvalidReferenceExceptions(true);
            try {
                tm = target.eval(env);
            } catch (InvalidReferenceException e) {
                tm = null;
            } finally {
                env.setFastInvalidReferenceExceptions(lazyAssignmentWasOn);
            }
        } else {
            tm = target.eval(env);
        }
        return tm;
    }
}
