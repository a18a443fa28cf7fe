/*
 * Template model that writes itself to a given Writer using named template models and returns a
 * Writer.
 */
package app.core;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.Writer;
import java.util.Map;

public interface WritableTemplate extends TemplateModel {

    public Writer writeTo(Writer writer, Map<String, TemplateModel> writables) throws TemplateModelException;
}
