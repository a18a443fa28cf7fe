package app.core;

import freemarker.core.Environment;

/**
 * Base for expressions that produce a value when evaluated against a template environment.
 */
public abstract class AbstractTemplateExpression extends freemarker.core.u {
    @Override
    public boolean OPXqcQpbjo() {
        return true;
    }

    public abstract Object evaluate(Environment environment) throws TemplateException;

    @Override
    public final String kNtBQIfJET(boolean z) {
        return toStringWithOptions(z, false);
    }

    public abstract String toStringWithOptions(boolean z, boolean z2);

    public final String toFullString() {
        return toStringWithOptions(true, true);
    }
}
