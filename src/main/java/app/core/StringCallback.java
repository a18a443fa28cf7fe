/*
 * Receives a single string value.
 */
package app.core;

public interface StringCallback {
   void onString(String value);
}
