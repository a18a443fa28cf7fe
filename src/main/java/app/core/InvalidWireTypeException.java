/*
 * Signals a protocol message tag with an invalid wire type, always with the same fixed message.
 */
package app.core;

public final class InvalidWireTypeException extends ErrorMessages {
    public InvalidWireTypeException(String internalReason) {
        super("Protocol message tag had invalid wire type.");
    }
}
