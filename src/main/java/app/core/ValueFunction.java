/*
 * Evaluates to the resolved argument model; the environment is not used.
 */
package app.core;

import freemarker.core.Environment;
import freemarker.template.TemplateModel;

public class ValueFunction extends ModelFunction {
    @Override
    public TemplateModel evaluate(ArgumentModel arguments, Environment environment) {
        return arguments.resolve();
    }
}
