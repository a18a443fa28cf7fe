/*
 * Empty abstract base type; it declares no fields or methods.
 */
package app.core;

public abstract class Component {
}
