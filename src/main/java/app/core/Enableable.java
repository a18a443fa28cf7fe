/*
 * Single-method contract that lets an object report whether it is enabled.
 */
package app.core;

public interface Enableable {

  boolean isEnabled();
}
