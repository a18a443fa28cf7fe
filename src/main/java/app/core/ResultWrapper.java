/*
 * Immutable pair of an optional CodedError and a flag; the one-argument constructor leaves the
 * error null.
 */
package app.core;

public final class ResultWrapper {
    public final boolean hasFlag;
    public final CodedError payload;

    public ResultWrapper(CodedError message, boolean hasFlag) {
        this.hasFlag = hasFlag;
        this.payload = message;
    }

    public ResultWrapper(boolean hasFlag) {
        this(null, hasFlag);
    }

    public CodedError getPayload() {
        return payload;
    }

    public boolean getHasFlag() {
        return hasFlag;
    }
}
