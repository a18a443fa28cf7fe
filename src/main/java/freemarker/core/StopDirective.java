/*
 * Represents a template element that halts processing: accept never returns normally but always
 * throws a StopException. When an expression is present, its plain-text value becomes the
 * exception's message. That expression is also exposed as the single parameter, with the message
 * role, and dump prints it after the node symbol.
 */
package freemarker.core;

import freemarker.template.TemplateException;

public final class StopDirective extends TemplateElement {
    /**
     * May be null; dump and accept both check for that case.
     */
    public Expression expression;

    public StopDirective(Expression expression) {
        this.expression = expression;
    }

    @Override
    public int getParameterCount() {
        return 1;
    }

    @Override
    public Object getParameterValue(int idx) {
        if (idx != 0) throw new IndexOutOfBoundsException();
        return expression;
    }

    @Override
    public ParameterRole getParameterRole(int idx) {
        if (idx != 0) throw new IndexOutOfBoundsException();
        return ParameterRole.MESSAGE;
    }

    @Override
    public String getNodeTypeSymbol() {
        return "#stop";
    }

    @Override
    public String dump(boolean canonical) {
        StringBuilder sb = new StringBuilder();
        if (canonical) {
            sb.append('<');
        }
        sb.append(getNodeTypeSymbol());
        if (expression != null) {
            sb.append(' ');
            sb.append(expression.getCanonicalForm());
        }
        if (canonical) {
            // Closed as an empty tag, since the element has no body.
            sb.append("/>");
        }
        return sb.toString();
    }

    @Override
    public TemplateElement[] accept(Environment env) throws TemplateException {
        if (expression == null) {
            throw new StopException(env);
        } else {
            throw new StopException(env, expression.evalAndCoerceToPlainText(env));
        }
    }

    @Override
    boolean isNestedBlockRepeater() { return false; }

}
