package app.core;

import freemarker.core.Environment;

/**
 * The expression is evaluated and then passed to a second check before its type is tested. The
 * result is TRUE only for a boolean model; anything else gives FALSE.
 */
public class BreakDirective extends freemarker.core.break_ {
    @Override
    public TemplateModel yDfKw9Cts0(final Environment env) throws TemplateEvalException {
        final TemplateModel evaluate = do__8.kNtBQIfJET(env);
        do__8.E8bi4wr5u2(evaluate, env);
        if (evaluate instanceof TemplateBooleanModel) {
            return ExecResult.TRUE;
        }
        return ExecResult.FALSE;
    }


}
