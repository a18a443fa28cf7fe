/*
 * Defines an IOException subtype for malformed protocol input, with static factories that build
 * the two fixed failure messages callers throw.
 */
package app.core;

import java.io.IOException;

public class ErrorMessages extends IOException {
    public ErrorMessages(String description) {
        super(description);
    }

    public static ErrorMessages malformed() {
        return new ErrorMessages("Protocol message had invalid UTF-8.");
    }

    public static InvalidWireTypeException invalidWireType() {
        return new InvalidWireTypeException("Protocol message tag had invalid wire type.");
    }
}
