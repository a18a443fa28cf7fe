/*
 * Keeps one RenderContext per thread. getContext creates and stores one on first use, and
 * setContext replaces it. After clearContext, the next getContext on that thread builds a fresh
 * context.
 */
package app.core;

public final class RenderContextHolder {
    /**
     * Static, so every instance shares the same per-thread slot.
     */
    public static final ThreadLocal<RenderContext> HOLDER = new ThreadLocal<>();
    public static final RenderContextHolder INSTANCE = new RenderContextHolder();

    public final RenderContext getContext () {
        ThreadLocal<RenderContext> holder = HOLDER;
        RenderContext context = holder.get();

        if (context == null) {
            context = RenderContexts.create();
            holder.set(context);
        }
        return context;
    }

    public final void setContext(RenderContext renderContext) {
        HOLDER.set(renderContext);
    }

    public final void clearContext() {
        HOLDER.set(null);
    }
}
