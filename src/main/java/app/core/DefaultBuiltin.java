package app.core;

import freemarker.core.Environment;

import java.util.List;

public class DefaultBuiltin extends ExpressionNode {

    /**
     * Returns the first non-null argument, or null if every argument is null. Calling it with zero
     * arguments is an error.
     */
    public static final Value DEFAULT_FUNCTION = new Value() {

        @Override
        public Object exec(List args) throws NoSuchItemException {
            int numArgs = args.size();
            if (numArgs == 0) {
                throw MessageUtil.newArgCountError("?default", numArgs, 1, Integer.MAX_VALUE);
            }
            for (int i = 0; i < numArgs; i++) {
                Result arg = (Result) args.get(i);
                if (arg != null) {
                    return arg;
                }
            }
            return null;
        }
    };

    public DefaultBuiltin() {
        super(null);
    }

    /**
     * A null operand yields the fallback function. Otherwise the result returns the operand for
     * any arguments.
     */
    @Override
    public Result yDfKw9Cts0(Environment env) {
        Result model = evaluate(env);
        return model == null ? DEFAULT_FUNCTION : new ConstantFunction(model);
    }

    /**
     * Ignores its arguments and always returns the wrapped value.
     */
    public static class ConstantFunction implements Value {

        public final Result value;

        public ConstantFunction(Result value) {
            this.value = value;
        }

        @Override
        public Object exec(List args) {
            return value;
        }
    }
}
