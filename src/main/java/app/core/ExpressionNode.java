package app.core;

import freemarker.core.Environment;
import freemarker.core.m;

public abstract class ExpressionNode extends freemarker.core.break_ {
    public TemplateModel evaluate(Environment env) {
        TemplateModel tm;
        if (do__8 instanceof m) {
            boolean lazyAssignmentWasOn = env.F(true);
            try {
                tm = do__8.kNtBQIfJET(env);
            } catch (TemplateException2 e) {
                tm = null;
            } finally {
                env.F(lazyAssignmentWasOn);
            }
        } else {
            tm = do__8.kNtBQIfJET(env);
        }
        return tm;
    }
}
