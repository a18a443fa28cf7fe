package org.webrtc;

/** Stand-in (see package-info): an EGL context holder; there is no EGL and nothing is drawn. */
public class EglBase {
    /** The shared context handed to renderers, capture helpers and codec factories. */
    public interface Context {
    }

    private Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (context == null) {
            throw new RuntimeException("This object has been released");
        }
        return context;
    }

    public void release() {
        context = null;
    }
}
