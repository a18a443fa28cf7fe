/*
 * Error raised when an expression's value was expected to be a boolean; it passes "boolean" and
 * ExecResult as the expected type to the UnexpectedTypeException constructor.
 */
package freemarker.core;

import freemarker.core.Environment;
import app.core.ExecResult;
import freemarker.template.TemplateModel;

public class BooleanFunction extends UnexpectedTypeException {
    public static final Class[] argTypes = new Class[1];

    static {
        // Fills the one-element expected-types array with ExecResult before any instance is built.
        Class argType = ExecResult.class;
        argTypes[0] = argType;
    }

    public BooleanFunction(Expression expression, TemplateModel result, Environment environment) throws InvalidReferenceException {
        super(expression, result, "boolean", argTypes, environment);
    }
}
