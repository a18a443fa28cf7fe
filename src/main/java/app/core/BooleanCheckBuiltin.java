/*
 * Evaluates an operand through do__8.kNtBQIfJET and passes it to do__8.E8bi4wr5u2. It then returns
 * ExecResult.FALSE when the result is a TestedModel, and ExecResult.TRUE otherwise.
 */
package app.core;

import freemarker.core.Environment;

public class BooleanCheckBuiltin extends freemarker.core.break_ {
    @Override
    public Result yDfKw9Cts0(Environment env) throws TemplateException2 {
        Result originalModel = do__8.kNtBQIfJET(env);
        do__8.E8bi4wr5u2(originalModel, env);
        return (originalModel instanceof TestedModel) ? ExecResult.FALSE : ExecResult.TRUE;
    }
}
