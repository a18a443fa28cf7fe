/*
 * Captures an Uploader, a Migration and an index so that Uploader.scheduleRetry runs later through
 * the Provider2 get method; each get call invokes it again with the same three values.
 */
package app.core;

public final class DeferredCall implements Providers.Provider2 {
    public final Migration context;
    public final int index;
    public final Uploader target;

    public DeferredCall(Uploader target, Migration context, int index) {
        this.target = target;
        this.context = context;
        this.index = index;
    }

    public static Providers.Provider2 of(Uploader target, Migration context, int index) {
        return new DeferredCall(target, context, index);
    }

    @Override
    public Object get() {
        return Uploader.scheduleRetry(this.target, this.context, this.index);
    }
}
