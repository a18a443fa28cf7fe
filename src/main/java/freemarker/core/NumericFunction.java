/*
 * Base for built-ins on numbers. It evaluates the target, sends numbers to the subclass, and turns
 * ExecResult values into the text "true" or "false". Any other value is rejected.
 */
package freemarker.core;

import freemarker.core.Environment;
import app.core.ExecResult;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;

public abstract class NumericFunction extends BuiltIn {
    /**
     * Receives the target value, already known to be a TemplateNumberModel.
     */
    public abstract TemplateModel evaluateNumeric(Environment environment, TemplateModel model) throws TemplateModelException;

    @Override
    public TemplateModel _eval(Environment environment) throws TemplateModelException, UnexpectedTypeException, TemplateException {
        TemplateModel eval = target.eval(environment);
        if (eval instanceof TemplateNumberModel) {
            return evaluateNumeric(environment, eval);
        }
        if (eval instanceof ExecResult) {
            return (new SimpleScalar(((ExecResult)eval).getBooleanValue() ? (String)"true" : (String)"false"));
        }
        // The error names both accepted types for the template author.
        throw new UnexpectedTypeException(target, eval, "number or boolean", new Class[]{TemplateNumberModel.class, ExecResult.class}, environment);
    }


}
