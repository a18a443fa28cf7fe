package app.core;

import freemarker.core.Environment;
import freemarker.core.instanceof_;

public class BooleanFunction extends BaseDirective {
    public static final Class[] argTypes = new Class[1];

    static {
        Class argType = ExecResult.class;
        argTypes[0] = argType;
    }

    public BooleanFunction(instanceof_ expression, Result result, Environment environment) throws TemplateException2 {
        super(expression, result, "boolean", argTypes, environment);
    }
}
