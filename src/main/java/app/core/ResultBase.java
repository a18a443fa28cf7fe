/*
 * Empty generic base class whose type parameter must extend StatusResult.
 */
package app.core;

public abstract class ResultBase<R extends StatusResult> { }
