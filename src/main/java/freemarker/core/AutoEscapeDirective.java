/*
 * Represents a template element with no parameters that only wraps a list of children. Executing
 * it returns the child buffer so the caller can process the children. Dumping it either wraps the
 * children's canonical form in opening and closing tags or returns just the node symbol.
 */
package freemarker.core;

public final class AutoEscapeDirective extends TemplateElement {
    public AutoEscapeDirective(TemplateElements holder) {
        setChildren(holder);
    }

    @Override
    public boolean isIgnorable(boolean actual) {
        // Only the child count matters, so an empty block can be dropped whatever flag is passed
        // in.
        return getChildCount() == 0;
    }

    @Override
    public int getParameterCount() {
        return 0;
    }

    @Override
    public Object getParameterValue(int idx) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public ParameterRole getParameterRole(int idx) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public String dump(boolean canonical) {
        // In canonical form, getChildrenCanonicalForm() is wrapped in tags named by getNodeTypeSymbol(). Otherwise only
        // the name is returned.
        return canonical 
            ? "<" + getNodeTypeSymbol() + ">" + getChildrenCanonicalForm() + "</" + getNodeTypeSymbol() + ">" 
            : getNodeTypeSymbol();
    }

    @Override
    public String getNodeTypeSymbol() {
        return "#autoesc";
    }

    @Override
    public TemplateElement[] accept(Environment env) {
        return getChildBuffer();
    }

    @Override
    boolean isNestedBlockRepeater() { return false; }

}
