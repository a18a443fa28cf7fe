/*
 * Exposes one switch telling whether parameter names must be in alphabetical order.
 */
package app.core;

public interface ParamNameValidationFlags {
    boolean validateParamNamesAlphabetical();
}
