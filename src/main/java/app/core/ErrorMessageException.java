/*
 * Exception made from a code string alone, passed to BaseException.
 */
package app.core;

public class ErrorMessageException extends BaseException {

    public ErrorMessageException(String code) {
        super(code);
    }
}
