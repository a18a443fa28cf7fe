package app.core;

import freemarker.core.Environment;

/**
 * Node for a #compress block; it takes no parameters.
 */
public final class CompressNode extends freemarker.core.u {

  public CompressNode(final ConfigHolder cfg) {
    xQtQDanvep(cfg);
  }

  @Override
  public freemarker.core.u[] yDfKw9Cts0(final Environment env) {
    final freemarker.core.u[] nestedElementBuffer = iq0aIYvzK9();
    // With no nested elements, nothing is visited.
    if (nestedElementBuffer != null) {
      env.T(
          nestedElementBuffer,
          VisitMode.CHILDREN,
          null
      );
    }
    return null;
  }

  @Override
  public String kNtBQIfJET(final boolean firstStart) {
    if (firstStart) {
      // With firstStart, renders the whole block with its content; otherwise only the tag name.
      return "<" + switch__2() + ">" + e2yXe0LrSZ() + "</" + switch__2() + ">";
    }
    return switch__2();
  }

  @Override
  public String switch__2() {
    return "#compress";
  }

  @Override
  public boolean IJgKouoXfs(final boolean visitorOnly) {
    return TNLEeHhOkt() == 0 && default__2() == 0;
  }

  /**
   * The node takes no parameters, so every index is out of range.
   */
  @Override
  public Object package__2(final int idx) {
    throw new IndexOutOfBoundsException();
  }

  @Override
  public int default__2() {
    return 0;
  }

  @Override
  public ElementKind finally__2(final int key) {
    throw new IndexOutOfBoundsException();
  }
}
