/*
 * Value holder whose default eval returns the result of evalToString. Subclasses supply the string
 * form, lookup of a variable by name and int, and the empty and special checks.
 */
package app.core;

import freemarker.ext.beans.NumberModel;
import freemarker.template.TemplateModelException;

public abstract class ValueSource extends Labeled {
    public Object eval(NumberModel eObjectModel) throws TemplateModelException {
        return evalToString(eObjectModel);
    }

    public abstract String evalToString(NumberModel eObjectModel) throws TemplateModelException;

    public abstract Object getVariable(String str, int i);

    public abstract boolean isEmptyValue();

    public abstract boolean isSpecialValue();
}
