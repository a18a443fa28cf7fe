package app.core;

import freemarker.template.TemplateModelException;

/**
 * Adds only a message constructor. All other behaviour comes from TemplateModelException.
 */
public class TextException extends TemplateModelException
{
    public TextException(String msg)
    {
        super(msg);
    }
}
