package app.core;

import freemarker.core.Environment;

public class ConditionalNode extends freemarker.core.break_ {
    @Override
    public TemplateModel yDfKw9Cts0(Environment env) throws TemplateException2 {
        TemplateModel condition = do__8.kNtBQIfJET(env);
        do__8.E8bi4wr5u2(condition, env);
        if (condition instanceof TemplateMethod) {
            return ExecResult.FALSE;
        } else {
            return ExecResult.TRUE;
        }
    }
}
