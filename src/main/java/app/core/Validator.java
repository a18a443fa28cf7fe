/*
 * Abstract check of an input string against a tag object, returning true or false.
 */
package app.core;

public abstract class Validator {
    public abstract boolean matches2(String input, Object tag);
}
