/*
 * Message builder that starts from KeyMessage's default instance when it is constructed.
 */
package app.core;

public final class WrappedList 
extends AbstractMessageBuilder<KeyMessage, WrappedList>
implements MessageOrBuilder {

    public WrappedList(BuilderKey key) {
      super(KeyMessage.getDefaultInstance());
    }
  }
