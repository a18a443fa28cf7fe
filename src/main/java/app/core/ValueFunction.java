package app.core;

import freemarker.core.Environment;

public class ValueFunction extends ModelFunction {
    @Override
    public Result evaluate(ArgumentModel arguments, Environment environment) {
        return arguments.resolve();
    }
}
