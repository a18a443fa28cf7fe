/*
 * Declares no fields or methods, so its instances carry no state.
 */
package app.core;

public class ResourceKind {
}
