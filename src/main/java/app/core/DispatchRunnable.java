/*
 * Captures a chat item and a listener so that their ServiceFactory.dispatch call can be deferred;
 * each run passes both fields through unchanged.
 */
package app.core;

public final class DispatchRunnable implements java.lang.Runnable {
  public final ChatItem conversation;

  public final Provider2 listener;

  public DispatchRunnable(final ChatItem instance, final Provider2 listener)
      {
    this.conversation = instance;
    this.listener = listener;
  }

  public static java.lang.Runnable create(final ChatItem instance, final Provider2 listener) {
    return new DispatchRunnable(instance,listener);
  }

  @Override
  public void run() {
    ServiceFactory.dispatch(this.conversation, this.listener);
  }
}
