/*
 * Binder interface whose one callback, onResult, hands back a Bundle result.
 */
package app.core;

import android.os.Bundle;
import android.os.IInterface;

public interface BundleListener extends IInterface {
  void onResult(Bundle bundle);
}
