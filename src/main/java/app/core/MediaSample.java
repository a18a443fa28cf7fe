package app.core;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

/** Holds media data of a sample. */
public final class MediaSample {

    /** The track type of the sample's source track. */
    public final int trackType;
    /** The index in the sample's source track. */
    public final int trackIndex;
    /** The {@link Format} of the sample's source track. */
    public final Format format;
    /** The flags associated with the sample. */
    public final int flags;
    /** The sample's data. */
    public final Object data;
    /** The time of the sample. */
    public final long timeUs;
    /** The duration of the sample. */
    public final long durationUs;

    /** Creates a new instance with the given track type and unset values for the rest of the fields. */
    public MediaSample(int trackType) {
        // C.INDEX_UNSET and C.TIME_UNSET mark unset values, so check for them before using index
        // or times. format and data are null here.
        this(
                trackType,
                /* trackIndex= */ C.INDEX_UNSET,
                /* format= */ null,
                /* flags= */ 0,
                /* data= */ null,
                /* timeUs= */ C.TIME_UNSET,
                /* durationUs= */ C.TIME_UNSET);
    }

    /** Creates a new instance with the given parameters. */
    public MediaSample(
            int trackType,
            int trackIndex,
            Format format,
            int flags,
            Object data,
            long timeUs,
            long durationUs) {
        // Every argument is stored as given, without copying or validation.
        this.trackType = trackType;
        this.trackIndex = trackIndex;
        this.format = format;
        this.flags = flags;
        this.data = data;
        this.timeUs = timeUs;
        this.durationUs = durationUs;
    }

}
