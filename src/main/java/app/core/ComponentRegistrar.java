/*
 * Deprecated contract with one callback that receives a context, the Glide instance and its
 * registry.
 */
package app.core;

import com.bumptech.glide.Registry;
import com.bumptech.glide.Glide;
import android.content.Context;

@Deprecated
public interface ComponentRegistrar {
  void registerComponents(Context context,
                          Glide glide,
                          Registry registry);
}
