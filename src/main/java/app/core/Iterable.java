/*
 * Template model contract with an element iterator, an item count and a next element, each of
 * which may throw.
 */
package app.core;

import freemarker.core.TemplateElement;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

public interface Iterable extends TemplateModel {

    TemplateElement iterator() throws TemplateModelException;

    int size() throws TemplateModelException;

	TemplateElement getNext() throws TemplateModelException;

}
