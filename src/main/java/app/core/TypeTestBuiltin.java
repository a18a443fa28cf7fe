/*
 * Builtin that evaluates its operand with do__8.kNtBQIfJET, passes the result to E8bi4wr5u2, and
 * returns TRUE only when it is an instance of g.
 */
package app.core;

import freemarker.core.Environment;
import freemarker.core.break_;
import freemarker.core.g;

public class TypeTestBuiltin extends break_ {
    @Override
    public Result yDfKw9Cts0(Environment env) throws TemplateException2 {
        Result tm = do__8.kNtBQIfJET(env);
        do__8.E8bi4wr5u2(tm, env);
        return tm instanceof g ? ExecResult.TRUE : ExecResult.FALSE;
    }
}
