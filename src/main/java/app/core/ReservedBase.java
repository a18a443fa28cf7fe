/*
 * Empty abstract base class declaring no fields or methods.
 */
package app.core;

public abstract class ReservedBase {

}
