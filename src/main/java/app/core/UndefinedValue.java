/*
 * Template whose shared INSTANCE reports isUndefined true, returns null from getString and gives
 * the name "undefined".
 */
package app.core;

public final class UndefinedValue extends Template {
    public static final UndefinedValue INSTANCE = new UndefinedValue();

    @Override
    public boolean isUndefined() {
        return true;
    }

    @Override
    public String getString() {
        return null;
    }

    @Override
    public String getName() {
        return "undefined";
    }
}
