package app.core;

import android.os.Bundle;

import java.util.Locale;
import com.google.firebase.analytics.connector.AnalyticsConnector;

public class AnalyticsListener implements AnalyticsConnector.AnalyticsConnectorListener {

  public EventListener defaultHandler;
  public EventListener appHandler;

  /**
   * Forwards the event to the given handler, if there is one.
   */
  public static void dispatchEvent(final EventListener handler, final String name,
      final Bundle params) {
    // With no handler set, the event is dropped silently.
    if (handler == null) return;
    handler.onEvent(name, params);
  }

  @Override
  public void onMessageTriggered(int id, Bundle params) {
    // Logged before the null checks, so a null bundle logs as "null".
    AppLogger2.getLogger().log(
        String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s",
            id, params));
    if (params == null) return;
    String name = params.getString("name");
    // Messages without a name are dropped; a missing params bundle becomes an empty one, so
    // logEvent never gets null.
    if (name == null) return;
    Bundle bundle = params.getBundle("params");
    if (bundle == null) {
      bundle = new Bundle();
    }
    logEvent(name, bundle);
  }

  public final void logEvent(final String name, final Bundle bundle) {
    // A missing "_o" goes to the default handler.
    dispatchEvent("clx".equals(bundle.getString("_o"))
        ? appHandler
        : defaultHandler, name, bundle);
  }

  /**
   * Set the listener for events whose "_o" origin is not "clx".
   */
  public void setDefaultHandler(EventListener defaultHandler) {
    this.defaultHandler = defaultHandler;
  }

  /**
   * Set the listener for events whose "_o" origin is "clx".
   */
  public void setAppHandler(EventListener appHandler) {
    this.appHandler = appHandler;
  }
}
