package app.core;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourceDrawables {

  /**
   * Cleared once loading through the compat path fails with a missing class; the framework
   * loader is used from then on.
   */
  public static volatile boolean vectorEnabled = true;

  public static Drawable getDrawable(Context context, int resId, Resources.Theme theme) {
    return loadDrawableCompat(context, context, resId, theme);
  }

  public static Drawable loadDrawableCompat(
      Context context, Context noOp, int resId, Resources.Theme theme) {
    try {
      if (vectorEnabled) {
        return loadAppCompatDrawable(noOp, resId, theme);
      }
    } catch (NoClassDefFoundError e) {
      // The compat loader is unavailable; fall back to the framework from now on.
      vectorEnabled = false;
    } catch (IllegalStateException e) {
      if (context.getPackageName().equals(noOp.getPackageName())) {
        throw e;
      }
      return ContextCompat.getDrawable(noOp, resId);
    } catch (Resources.NotFoundException e) {
      // Fall back to the framework loader below.
    }
    return loadFrameworkDrawable(noOp, resId, theme == null ? noOp.getTheme() : theme);
  }

  public static Drawable loadDrawable(Context context, Context noOp, int resId) {
    return loadDrawableCompat(context, noOp, resId, null);
  }

  public static Drawable loadFrameworkDrawable(Context context, int resId,
      Resources.Theme theme) {
    return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
  }

  public static Drawable loadAppCompatDrawable(Context context, int resId,
      Resources.Theme theme) {
    // Use the appropriate theme, which could be the theme of the given context, or a custom theme
    // if we've been asked to apply one.
    return AppCompatResources.getDrawable(theme != null ? new ContextThemeWrapper(context,
        theme) : context, resId);
  }
}
