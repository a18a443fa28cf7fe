/*
 * FreeMarker template exception handler that logs the failure to the freemarker.runtime logger
 * when enabled and otherwise does nothing. In both cases it returns without rethrowing the
 * exception.
 */
package app.core;

import freemarker.core.Environment;
import freemarker.log.Logger;
import freemarker.template.TemplateException;

public final class FlagHandler implements Handler {
    private static final Logger LOG = Logger.getLogger("freemarker.runtime");

    private final boolean enabled;

    public FlagHandler(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void handle(TemplateException te, Environment env) {
        if (enabled) {
            LOG.error("Error executing FreeMarker template part", te);
        }
    }
}
