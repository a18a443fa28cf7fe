/*
 * Implements ExoPlayer's Subtitle over two parallel arrays: cue i shows from cueTimesUs[i] until
 * the next time. Cue.EMPTY marks a clear. The arrays are stored as given, so they must be the same
 * length and sorted ascending, because the lookups binary-search them.
 */
package app.core;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;
import java.util.Collections;
import java.util.List;

public final class StaticSubtitle implements Subtitle {

    public final Cue[] cues;
    public final long[] cueTimesUs;

    /**
     * @param cues     The cues in the subtitle.
     * @param cueTimesUs The cue times, in microseconds.
     */
    public StaticSubtitle(Cue[] cues, long[] cueTimesUs) {
        this.cues = cues;
        this.cueTimesUs = cueTimesUs;
    }

    @Override
    public int getEventTimeCount() {
        return cueTimesUs.length;
    }

    @Override
    public long getEventTime(int index) {
        Assertions.checkArgument(index >= 0);
        Assertions.checkArgument(index < cueTimesUs.length);
        return cueTimesUs[index];
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // Exclusive ceil search finds the first time strictly after timeUs. With times
        // {0,1000,2000}, 1000 gives 2, and 2000 runs past the end and gives -1.
        int index = Util.binarySearchCeil(cueTimesUs, timeUs, false, false);
        return index < cueTimesUs.length ? index : -1;
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        // Inclusive floor search finds the last time at or before timeUs. 1500 gives 1, while a
        // time before the first entry gives -1. The identity check against Cue.EMPTY catches
        // explicit clears.
        int index = Util.binarySearchFloor(cueTimesUs, timeUs, true, false);
        if (index == -1 || cues[index] == Cue.EMPTY) {
            // We either don't have any cues, or we have an explicit clear cue.
            return Collections.emptyList();
        } else {
            return Collections.singletonList(cues[index]);
        }
    }
}
