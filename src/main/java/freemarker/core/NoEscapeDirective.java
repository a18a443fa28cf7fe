/*
 * Template element for a #noescape block. It takes no parameters, and accepting it just returns
 * its child buffer.
 */
package freemarker.core;

public class NoEscapeDirective extends TemplateElement {
    public NoEscapeDirective(TemplateElements conf) {
        setChildren(conf);
    }

    @Override
    public TemplateElement[] accept(Environment env) {
        return getChildBuffer();
    }

    @Override
    public int getParameterCount() {
        return 0;
    }

    @Override
    public ParameterRole getParameterRole(int idx) {
        // With a parameter count of zero every index is out of range, so both parameter accessors
        // always throw.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public String getNodeTypeSymbol() {
        return "#noescape";
    }

    @Override
    public Object getParameterValue(int idx) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public String dump(boolean canonical) {
        // The canonical form wraps the children's canonical text in opening and closing #noescape
        // tags; the non-canonical form is only the tag symbol.
        if (canonical) {
            return "<" + getNodeTypeSymbol() + ">" + getChildrenCanonicalForm() + "</" + getNodeTypeSymbol() + ">";
        } else {
            return getNodeTypeSymbol();
        }
    }

    @Override
    boolean isNestedBlockRepeater() { return false; }
}
