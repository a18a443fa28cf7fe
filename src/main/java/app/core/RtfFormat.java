package app.core;

import java.io.IOException;
import java.io.Writer;

/**
 * One shared stateless instance, INSTANCE. Text is escaped both by normalize and when written out.
 */
public final class RtfFormat extends BaseFormat<FormatEntry> {

    public static final RtfFormat INSTANCE = new RtfFormat();

    @Override
    public FormatEntry create(String data, String extension) {
        return new FormatEntry(data, extension);
    }

    @Override
    public String getDisplayName() {
        return "RTF";
    }

    @Override
    public String getMimeType() {
        return "application/rtf";
    }

    @Override
    public String normalize(String data) {
        return StringEscaper.escape(data);
    }

    @Override
    public boolean matchesExtension(String ext) {
        // Exact, case-sensitive match: "rtf" matches, "RTF" does not, and a null ext throws.
        return ext.equals("rtf");
    }

    @Override
    public void writeTo(String text, Writer writer) throws IOException {
        StringEscaper.escapeTo(text, writer);
    }
}
