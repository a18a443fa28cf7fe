/*
 * Passes input along a chain. When matcher accepts the input and context, it returns nextHandler's
 * result, or defaultResult if there is no next handler; otherwise it returns null. matcher must be
 * set.
 */
package app.core;

public class ChainHandler extends ScopeHolder {
    public HandlerResult defaultResult;
    public ScopeHolder nextHandler;
    public Validator matcher;

    @Override
    public HandlerResult handle(String input, Object ctx) {
        if (this.matcher.matches(input, ctx)) {
            return this.nextHandler != null ? this.nextHandler.handle(input, ctx) : this.defaultResult;
        }
        return null;
    }
}
