/*
 * Maps an arbitrary result object into a FreeMarker TemplateModel through the given ObjectWrapper.
 */
package app.core;

import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateModel;

public interface ResultMapper {

    TemplateModel map(Object analysisTypeResponse, ObjectWrapper errorConverter);
}
