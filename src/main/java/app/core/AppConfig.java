/*
 * Declares a configuration class that adds no members of its own to ConfigBase.
 */
package app.core;

public class AppConfig extends ConfigBase {
}
