/*
 * Represents a #compress template block. At render time it passes its nested elements through the
 * StandardCompress transform via the environment. When dumped, it prints itself back as template
 * source wrapped around its children. It has no parameters, so each parameter accessor rejects
 * every index.
 */
package freemarker.core;

import freemarker.template.TemplateException;
import freemarker.template.utility.StandardCompress;

import java.io.IOException;

/**
 * Node for a #compress block; it takes no parameters.
 */
public final class CompressNode extends TemplateElement {

  public CompressNode(final TemplateElements cfg) {
    // Stores the nested elements that accept later reads back through getChildBuffer.
    setChildren(cfg);
  }

  @Override
  public TemplateElement[] accept(final Environment env) throws TemplateException, IOException {
    final TemplateElement[] nestedElementBuffer = getChildBuffer();
    // When the child buffer is null, nothing is visited and the block outputs nothing.
    if (nestedElementBuffer != null) {
      env.visitAndTransform(
          nestedElementBuffer,
          StandardCompress.INSTANCE,
          null
      );
    }
    return null;
  }

  @Override
  public String dump(final boolean firstStart) {
    if (firstStart) {
      // With firstStart set, the output wraps the canonical children in opening and closing
      // #compress tags; otherwise only the bare symbol is returned.
      return "<" + getNodeTypeSymbol() + ">" + getChildrenCanonicalForm() + "</" + getNodeTypeSymbol() + ">";
    }
    return getNodeTypeSymbol();
  }

  @Override
  public String getNodeTypeSymbol() {
    return "#compress";
  }

  @Override
  public boolean isIgnorable(final boolean visitorOnly) {
    // The parameter count is always zero, so this holds exactly when the block has no children.
    return getChildCount() == 0 && getParameterCount() == 0;
  }

  @Override
  public Object getParameterValue(final int idx) {
    throw new IndexOutOfBoundsException();
  }

  @Override
  public int getParameterCount() {
    return 0;
  }

  @Override
  public ParameterRole getParameterRole(final int key) {
    throw new IndexOutOfBoundsException();
  }

  @Override
  boolean isNestedBlockRepeater() { return false; }
}
