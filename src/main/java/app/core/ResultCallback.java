/*
 * Receives either a result Bundle or an integer status code.
 */
package app.core;

import android.os.Bundle;

public interface ResultCallback {

    public void onData(Bundle data);
    public void onCode(int statusCode);

}
