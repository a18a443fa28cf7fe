package app.core;

import freemarker.core.Environment;

/**
 * Evaluates its operand and passes numbers to evaluateNumeric.
 */
public abstract class NumericFunction extends freemarker.core.break_ {
    public abstract Result evaluateNumeric(Environment environment, Result model) throws NoSuchItemException;

    @Override
    public Result yDfKw9Cts0(Environment environment) throws NoSuchItemException, NativePattern, TemplateException2 {
        Result eval = do__8.kNtBQIfJET(environment);
        if (eval instanceof NumberModel) {
            return evaluateNumeric(environment, eval);
        }
        // Booleans are not sent to evaluateNumeric; they become the strings "true" or "false".
        if (eval instanceof ExecResult) {
            return (new SimpleStringModel(((ExecResult)eval).asBoolean() ? (String)"true" : (String)"false"));
        }
        throw new NativePattern(do__8, eval, "number or boolean", new Class[]{NumberModel.class, ExecResult.class}, environment);
    }


}
