/*
 * Binder-style interface with a single call that hands a string value to a listener.
 */
package app.core;

import android.os.IInterface;

public interface ResultService extends IInterface {
	void deliverResult(String value, ResultListener listener);
}
