package app.core;

import freemarker.template.TemplateBooleanModel;

import java.io.IOException;
import java.io.Writer;

/**
 * Output format whose values are held in models of type {@code S}.
 *
 * @param <S> Subclass of {@link TemplateBooleanModel}.
 * @see TemplateBooleanModel
 */
public abstract class OutputFormat<S extends TemplateBooleanModel> extends freemarker.core.OutputFormat {
    /**
     * Every element operation takes or returns S, so each subclass works with one
     * TemplateBooleanModel subtype across decoding, parsing, merging, writing and encoding.
     */
    public abstract S decodeElement(String input);

    public abstract void writeText(String text, Writer writer) throws IOException;

    public abstract S parseElement(String input);

    public abstract void writeElement(S input, Writer out) throws IOException;

    public abstract String escapeText(String text);

    public abstract S mergeElements(S a, S b);

    public abstract String formatElement(S input);

    public abstract String encodeElement(S type);

    public abstract boolean matchesKey(String input);

    public abstract boolean isValid(S input);

    public abstract boolean isEmpty();
}
