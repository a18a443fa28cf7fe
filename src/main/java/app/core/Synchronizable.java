/*
 * Adds one shared LOCK object to Converter. Interface fields are static, so every implementer sees
 * the same object.
 */
package app.core;

public interface Synchronizable extends Converter {

    Object LOCK = new Object();

}
