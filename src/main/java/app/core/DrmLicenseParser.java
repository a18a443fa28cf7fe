/*
 * Reads the remaining license and playback durations from a DRM session's key status map and
 * converts each string entry to a long.
 */
package app.core;

import android.util.Pair;

import com.google.android.exoplayer2.drm.DrmSession;

import java.util.Map;

public final class DrmLicenseParser {
    /**
     * Returns -9223372036854775807 (Long.MIN_VALUE + 1) when the map is null, the key is absent or
     * the text is not a decimal long; for example, "3600" gives 3600 and "abc" gives the sentinel.
     */
    public static long parseLong(Map<String, String> map, String key) {
        if (map != null) {
            try {
                String value = map.get(key);
                if (value != null) {
                    return Long.parseLong(value);
                }
            } catch (NumberFormatException ignored) {
                return -9223372036854775807L;
            }
        }
        return -9223372036854775807L;
    }

    public static Pair<Long, Long> getRemainingDurations(DrmSession drmSession) {
        Map<String, String> keyStatus = drmSession.queryKeyStatus();
        // A null status map yields null rather than a pair of sentinels, so callers must check for
        // null; otherwise first is the license duration and second the playback duration.
        if (keyStatus == null) {
            return null;
        }
        return new Pair<>(Long.valueOf(parseLong(keyStatus, "LicenseDurationRemaining")), Long.valueOf(parseLong(keyStatus, "PlaybackDurationRemaining")));
    }
}
