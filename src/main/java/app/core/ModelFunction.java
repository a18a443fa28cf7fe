/*
 * Base for callable template functions that turn call arguments and environment into a template
 * value.
 */
package app.core;

import freemarker.core.Environment;
import freemarker.template.TemplateModel;

public abstract class ModelFunction {
    public abstract TemplateModel evaluate(ArgumentModel arguments, Environment environment);
}
