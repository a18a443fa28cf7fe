/*
 * Attaches one State and one Result to each FreeMarker Environment, creating the default
 * implementation on first request and returning that same object afterwards. The two keys are
 * distinct plain Objects, so each matches only itself in the environment's custom-state map.
 */
package app.core;

import freemarker.core.Environment;

public abstract class TemplateStateHolder extends TemplateBase {
    public static final Object STATE_KEY = new Object();
    public static final Object RESULT_KEY = new Object();

    public TemplateContext.State getStateFor(Environment env) {
        TemplateContext.State state = (TemplateContext.State) env.getCustomState(STATE_KEY);
        if (state == null) {
            state = new TemplateContext.DefaultState();
            env.setCustomState(STATE_KEY, state);
        }
        return state;
    }

    public TemplateContext.Result getResultFor(Environment env) {
        TemplateContext.Result result = (TemplateContext.Result) env.getCustomState(RESULT_KEY);
        if (result == null) {
            result = new TemplateContext.DefaultResult();
            env.setCustomState(RESULT_KEY, result);
        }
        return result;
    }
}
