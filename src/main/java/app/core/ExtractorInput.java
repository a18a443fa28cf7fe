/*
 * Declares a seekable input whose read takes an ExoPlayer extractor input and position holder, and
 * whose release may throw a DRM session exception.
 */
package app.core;

import com.google.android.exoplayer2.extractor.PositionHolder;

public interface ExtractorInput {
    boolean isSeekable();
    int read(final com.google.android.exoplayer2.extractor.ExtractorInput p0, final PositionHolder p1, final boolean p2);
    int seek(final long p0);
    void release() throws com.google.android.exoplayer2.drm.DrmSession.DrmSessionException;
}
