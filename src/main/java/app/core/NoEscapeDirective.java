package app.core;

import freemarker.core.Environment;

public class NoEscapeDirective extends freemarker.core.u {
    public NoEscapeDirective(ConfigHolder conf) {
        xQtQDanvep(conf);
    }

    @Override
    public freemarker.core.u[] yDfKw9Cts0(Environment env) {
        return iq0aIYvzK9();
    }

    @Override
    public int default__2() {
        return 0;
    }

    @Override
    public ElementKind finally__2(int idx) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public String switch__2() {
        return "#noescape";
    }

    @Override
    public Object package__2(int idx) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public String kNtBQIfJET(boolean canonical) {
        if (canonical) {
            return "<" + switch__2() + ">" + e2yXe0LrSZ() + "</" + switch__2() + ">";
        } else {
            return switch__2();
        }
    }
}
