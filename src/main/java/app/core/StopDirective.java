package app.core;

import freemarker.core.Environment;
import freemarker.core.instanceof_;

public final class StopDirective extends freemarker.core.u {
    public instanceof_ expression;

    public StopDirective(instanceof_ expression) {
        this.expression = expression;
    }

    @Override
    public int default__2() {
        return 1;
    }

    @Override
    public Object package__2(int idx) {
        if (idx != 0) throw new IndexOutOfBoundsException();
        return expression;
    }

    @Override
    public ElementKind finally__2(int idx) {
        if (idx != 0) throw new IndexOutOfBoundsException();
        return ElementKind.MESSAGE;
    }

    @Override
    public String switch__2() {
        return "#stop";
    }

    @Override
    public String kNtBQIfJET(boolean canonical) {
        StringBuilder sb = new StringBuilder();
        if (canonical) {
            sb.append('<');
        }
        sb.append(switch__2());
        if (expression != null) {
            sb.append(' ');
            sb.append(expression.final__2());
        }
        if (canonical) {
            sb.append("/>");
        }
        return sb.toString();
    }

    @Override
    public freemarker.core.u[] yDfKw9Cts0(Environment env) throws TemplateException2 {
        if (expression == null) {
            throw new StopException(env);
        } else {
            throw new StopException(env, expression.UqblP2iGHv(env));
        }
    }

}
