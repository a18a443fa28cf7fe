package app.core;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

/**
 * Handles a {@link TemplateException} raised while a template is processed.
 */

public interface Handler {
    /**
     * Handles the exception.
     */
    void handle(TemplateException te, Environment env);

    /**
     * Shared instances that differ only in the flag passed to FlagHandler.
     */
    public static final Handler ENABLED
            = new FlagHandler(true);

    public static final Handler DISABLED =
            new FlagHandler(false);
}
