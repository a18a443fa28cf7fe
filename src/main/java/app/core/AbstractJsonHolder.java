/*
 * Abstract subtype of JsonHolder that adds no members of its own.
 */
package app.core;

public abstract class AbstractJsonHolder extends JsonHolder {
}
