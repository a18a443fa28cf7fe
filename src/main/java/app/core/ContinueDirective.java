package app.core;

import freemarker.core.Environment;
import freemarker.core.u;

public final class ContinueDirective extends u {

    /**
     * This element has no parameters: the count is 0 and every index throws.
     */
    @Override
    public Object package__2(int idx) {
        throw new IndexOutOfBoundsException();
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
        return ("#continue");
    }

    /**
     * The canonical form is "<#continue/>"; otherwise "#continue".
     */
    @Override
    public String kNtBQIfJET(boolean canonical) {
        StringBuilder sb = new StringBuilder();
        if (canonical) {
            sb.append("<");
        }
        sb.append(switch__2());
        if (canonical) {
            sb.append("/>");
        }
        return sb.toString();
    }

    /**
     * Never returns children; it always throws the shared CONTINUE_SIGNAL.
     */
    @Override
    public u[] yDfKw9Cts0(Environment env) {
        throw ErrorConstants.CONTINUE_SIGNAL;
    }
}
