/*
 * An interface with no methods; implementing it only confers the type.
 */
package app.core;

public interface SourceData {
}
