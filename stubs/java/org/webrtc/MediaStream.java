package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Stand-in (see package-info): a stream id with its audio and video tracks. */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(AudioTrack track) {
        if (audioTracks.contains(track)) {
            return false;
        }
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        if (videoTracks.contains(track)) {
            return false;
        }
        return videoTracks.add(track);
    }

    /**
     * This is package-private and takes any MediaStreamTrack here, while WebRTC's removeTrack is
     * public, with one overload per track kind.
     */
    boolean removeTrack(MediaStreamTrack track) {
        return audioTracks.remove(track) || videoTracks.remove(track);
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
