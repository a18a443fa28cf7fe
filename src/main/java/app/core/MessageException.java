/*
 * Exception carrying only a message, which is passed unchanged to BaseException.
 */
package app.core;

public final class MessageException extends BaseException {
   public MessageException(String message) {
      super(message);
   }
}
