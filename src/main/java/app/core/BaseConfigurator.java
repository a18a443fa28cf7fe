package app.core;

import android.content.Context;

/**
 * Leaves configure empty so subclasses override only what they need.
 */
public abstract class BaseConfigurator implements ComponentRegistrar {
    @Override
    public void configure(Context context, com.bumptech.glide.do_ glide, ComponentRegistry registry) {
    }
}
