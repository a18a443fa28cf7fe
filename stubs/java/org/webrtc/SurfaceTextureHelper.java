package org.webrtc;

/** Stand-in (see package-info): the capture helper, holding its thread name and EGL context. */
public class SurfaceTextureHelper {
    private final String threadName;
    private final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // Starts no handler thread and makes no EGL context, unlike WebRTC's.
        return new SurfaceTextureHelper(threadName, sharedContext);
    }
}
