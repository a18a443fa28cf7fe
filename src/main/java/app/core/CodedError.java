package app.core;

public final class CodedError extends StatusException {
  public final String message;
  /**
   * Distinguishes an explicit code of 0 from no code at all. The constructor without a code leaves
   * code at 0.
   */
  public final boolean codeSet;
  public final int code;

  /**
   * Creates an error without any code.
   */
  public CodedError(int status, String message) {
    super(status);
    this.message = message;
    this.codeSet = false;
    this.code = 0;
  }

  /**
   * Creates an error with a code.
   */
  public CodedError(int status, String message, int code) {
    super(status);
    this.codeSet = true;
    this.code = code;
    this.message = message;
  }

  /**
   * Gets the error code.
   */
  public int getCode() {
    return code;
  }

  /**
   * Gets the message.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Determines if a code was set.
   */
  public boolean hasCode() {
    return codeSet;
  }
}
