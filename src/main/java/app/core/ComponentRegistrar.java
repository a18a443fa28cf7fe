package app.core;

import android.content.Context;

/**
 * Called once per registration with a context, glide instance and registry to add components into.
 */
@Deprecated
public interface ComponentRegistrar {
  void registerComponents(Context context,
                          com.bumptech.glide.do_ glide,
                          ComponentRegistry registry);
}
