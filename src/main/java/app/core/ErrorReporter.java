/*
 * Adapts a failure callback to crash reporting: create binds a completion source and a handler,
 * and each failure is passed with both to CrashReporter.handleFailure.
 */
package app.core;

public final class ErrorReporter implements ErrorCallback {

  public final CompletionSource completionSource;
  public final com.google.firebase.crashlytics.internal.common.do_ handler;

  public ErrorReporter(CompletionSource completionSource, com.google.firebase.crashlytics.internal.common.do_ handler) {
    this.completionSource = completionSource;
    this.handler = handler;
  }

  /**
   * Factory returning the interface type, so callers depend only on ErrorCallback.
   */
  public static ErrorCallback create(CompletionSource completionSource, com.google.firebase.crashlytics.internal.common.do_ handler) {
    return new ErrorReporter(completionSource, handler);
  }

  @Override
  public void onFailure(Exception exception) {
    CrashReporter.handleFailure(completionSource, handler, exception);
  }
}
