package app.core;

import android.view.View;

public interface InsetsListener {

	WindowInsetsInfo onApplyInsets(View view, WindowInsetsInfo insets);
}
