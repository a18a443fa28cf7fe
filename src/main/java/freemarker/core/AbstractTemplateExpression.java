/*
 * Base for template expressions: subclasses evaluate against an Environment and render through
 * toStringWithOptions, which dump calls with a false second flag and toFullString with both flags
 * true.
 */
package freemarker.core;

import freemarker.template.TemplateException;

public abstract class AbstractTemplateExpression extends TemplateElement {
    @Override
    public boolean isShownInStackTrace() {
        return true;
    }

    public abstract Object evaluate(Environment environment) throws TemplateException;

    @Override
    public final String dump(boolean z) {
        return toStringWithOptions(z, false);
    }

    public abstract String toStringWithOptions(boolean z, boolean z2);

    public final String toFullString() {
        return toStringWithOptions(true, true);
    }
}
