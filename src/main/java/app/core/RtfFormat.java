/*
 * Defines a FreeMarker RTF output format that escapes plain text with StringUtil.RTFEnc and
 * reports the application/rtf MIME type; INSTANCE is the shared instance.
 */
package app.core;

import freemarker.core.CommonMarkupOutputFormat;
import freemarker.template.utility.StringUtil;

import java.io.IOException;
import java.io.Writer;

public final class RtfFormat extends CommonMarkupOutputFormat<FormatEntry> {

    public static final RtfFormat INSTANCE = new RtfFormat();

    @Override
    public FormatEntry newTemplateMarkupOutputModel(String data, String extension) {
        return new FormatEntry(data, extension);
    }

    @Override
    public String getName() {
        return "RTF";
    }

    @Override
    public String getMimeType() {
        return "application/rtf";
    }

    @Override
    public String escapePlainText(String data) {
        return StringUtil.RTFEnc(data);
    }

    /**
     * Only the legacy rtf built-in is bypassed, because output in this format is already
     * RTF-escaped.
     */
    @Override
    public boolean isLegacyBuiltInBypassed(String ext) {
        return ext.equals("rtf");
    }

    @Override
    public void output(String text, Writer writer) throws IOException {
        StringUtil.RTFEnc(text, writer);
    }
}
