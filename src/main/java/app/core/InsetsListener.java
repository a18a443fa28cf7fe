/*
 * Callback that receives the window insets for a view and returns the insets to pass on.
 */
package app.core;

import androidx.core.view.WindowInsetsCompat;
import android.view.View;

public interface InsetsListener {

	WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets);
}
