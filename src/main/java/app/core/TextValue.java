/*
 * Empty interface that declares nothing and acts only as a type.
 */
package app.core;

public interface TextValue {
}
