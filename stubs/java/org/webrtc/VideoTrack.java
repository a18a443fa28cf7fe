package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in (see package-info): a video track and the sinks it is shown on. */
public class VideoTrack extends MediaStreamTrack {
    /**
     * Sinks are only held and get no frames, unlike WebRTC.
     */
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        checkTrackExists();
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        checkTrackExists();
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
