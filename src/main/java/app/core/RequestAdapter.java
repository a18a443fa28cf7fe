/*
 * Evaluates the environment's node against that same environment and wraps the result as a string
 * model.
 */
package app.core;

public class RequestAdapter extends Adapter {
    @Override
    public Result adaptRequest(final TemplateBooleanModel env) {
        final app.core.Node node = env.getNode();
        return new SimpleStringModel(node.evaluate(env));
    }
}
