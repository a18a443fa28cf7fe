package app.core;

import freemarker.core.Environment;

public final class AutoEscapeDirective extends freemarker.core.u {
    public AutoEscapeDirective(ConfigHolder holder) {
        xQtQDanvep(holder);
    }

    @Override
    public boolean IJgKouoXfs(boolean actual) {
        return TNLEeHhOkt() == 0;
    }

    @Override
    public int default__2() {
        return 0;
    }

    @Override
    public Object package__2(int idx) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public ElementKind finally__2(int idx) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public String kNtBQIfJET(boolean canonical) {
        // In canonical form, e2yXe0LrSZ() is wrapped in tags named by switch__2(). Otherwise only
        // the name is returned.
        return canonical 
            ? "<" + switch__2() + "\">" + e2yXe0LrSZ() + "</" + switch__2() + ">" 
            : switch__2();
    }

    @Override
    public String switch__2() {
        return "#autoesc";
    }

    @Override
    public freemarker.core.u[] yDfKw9Cts0(Environment env) {
        return iq0aIYvzK9();
    }

}
