/*
 * Subclass that adds nothing to Base and inherits all of its behaviour.
 */
package app.core;

public class SimpleBase extends Base {
}
