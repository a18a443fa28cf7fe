/*
 * Abstract ComponentRegistrar whose registerComponents adds nothing to the Glide registry.
 */
package app.core;

import com.bumptech.glide.Registry;
import com.bumptech.glide.Glide;
import android.content.Context;

public abstract class BaseConfigurator implements ComponentRegistrar {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
    }
}
