/*
 * FreeMarker markup output value that keeps plain text and RTF markup; getOutputFormat ties every
 * instance to the single RtfFormat.INSTANCE.
 */
package app.core;

import freemarker.core.CommonTemplateMarkupOutputModel;

public final class FormatEntry extends CommonTemplateMarkupOutputModel<FormatEntry> {
    public FormatEntry(String plainTextContent, String markupContent) {
        super(plainTextContent, markupContent);
    }

    @Override
    public RtfFormat getOutputFormat() {
        return RtfFormat.INSTANCE;
    }
}
