package org.webrtc;

/** Stand-in (see package-info): renderer types. */
public class RendererCommon {
    /** Told about the first frame and frame size changes; no frame is ever drawn here. */
    public interface RendererEvents {
    }
}
