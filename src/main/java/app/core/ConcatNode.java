/*
 * Chains two output formats into one: text is escaped by the right format first, and that result
 * is then escaped by the left, in both apply and writeTo. Every other query is answered by the
 * left format alone, including emptiness, key matching, pattern and nullability.
 */
package app.core;

import java.io.IOException;
import java.io.Writer;

/**
 * Output format that escapes text with the right format first
 * and then with the left format.
 */
public final class ConcatNode extends BaseFormat<ConcatOutputModel> {
  public final OutputFormat left;
  public final OutputFormat right;
  public final String description;

  public ConcatNode(OutputFormat left, OutputFormat right) {
    this(null, left, right);
  }

  public ConcatNode(String description, OutputFormat left, OutputFormat right) {
    // With no description given, both parts' descriptions are read, so left and right must then be
    // non-null; a left of "A" and a right of "B" give "A{B}".
    this.description = description != null
        ? description
        : left.getDescription() + "{" + right.getDescription() + "}";
    this.left = left;
    this.right = right;
  }

  @Override
  public String apply(String text) {
    return left.escapeText(right.escapeText(text));
  }

  @Override
  public boolean isEmpty() { return left.isEmpty(); }

  @Override
  public boolean matches(String key) { return left.matchesKey(key); }

  @Override
  public String getPattern() { return left.getPattern(); }

  @Override
  public void writeTo(String text, Writer output)
  throws IOException {
    left.writeText(right.escapeText(text), output);
  }

  @Override
  public boolean isNullable() { return left.isNullable(); }

  @Override
  public String getDescription() { return description; }

  @Override
  public ConcatOutputModel createMatcher(String input, String pattern) {
    return new ConcatOutputModel(input, pattern, this);
  }
}
