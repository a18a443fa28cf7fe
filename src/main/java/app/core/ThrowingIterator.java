/*
 * Redeclares FreeMarker's iterator methods so both can throw TemplateModelException while stepping
 * through models.
 */
package app.core;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

public interface ThrowingIterator extends TemplateModelIterator {
    boolean hasNext() throws TemplateModelException;
    TemplateModel next() throws TemplateModelException;
}
