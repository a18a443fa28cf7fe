/*
 * A single-method interface whose resolve call yields a FreeMarker TemplateModel.
 */
package app.core;

import freemarker.template.TemplateModel;

public interface ArgumentModel {
    TemplateModel resolve();
}
