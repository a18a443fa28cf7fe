/*
 * Checked exception carrying a message, plus isOption: -v counts as an option, while - and v do
 * not.
 */
package app.core;

public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }

    public static boolean isOption(String arg) {
        return arg.length() >= 2 && arg.charAt(0) == '-';
    }
}
