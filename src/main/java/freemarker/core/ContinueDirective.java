/*
 * Template node for #continue that takes no parameters and, when executed, throws a shared
 * exception instead of returning child elements.
 */
package freemarker.core;

public final class ContinueDirective extends TemplateElement {

    @Override
    public Object getParameterValue(int idx) {
        // The parameter count is 0, so every index is out of range.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getParameterCount() {
        return 0;
    }

    @Override
    public ParameterRole getParameterRole(int idx) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public String getNodeTypeSymbol() {
        return ("#continue");
    }

    /**
     * Canonical form yields "<#continue/>"; otherwise the result is just "#continue".
     */
    @Override
    public String dump(boolean canonical) {
        StringBuilder sb = new StringBuilder();
        if (canonical) {
            sb.append("<");
        }
        sb.append(getNodeTypeSymbol());
        if (canonical) {
            sb.append("/>");
        }
        return sb.toString();
    }

    /**
     * Never returns children; it always throws the shared CONTINUE_INSTANCE.
     */
    @Override
    public TemplateElement[] accept(Environment env) {
        throw BreakOrContinueException.CONTINUE_INSTANCE;
    }

    @Override
    boolean isNestedBlockRepeater() { return false; }
}
