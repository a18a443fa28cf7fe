/*
 * Concrete class with no members; its instances carry no state.
 */
package app.core;

public class ConfigBase {
}
