/*
 * Callback that receives an event described by two strings and a Bundle.
 */
package app.core;

import android.os.Bundle;

public interface EventCallback {
    void onEvent(String first, String second, Bundle bundle);
}
