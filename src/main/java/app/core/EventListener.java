/*
 * Callback that receives a named event together with a Bundle.
 */
package app.core;

import android.os.Bundle;

public interface EventListener {
    void onEvent(String event, Bundle interval);
}
