/*
 * Identifies an audio format from the leading values of a file header, passed as an int array, by
 * comparing fixed positions with signature values. detectMimeType tries the checks in a fixed
 * order and returns the MIME string of the first match, or "Unknown"; getCategory reduces that
 * result to "AUDIO" or "Unknown". Each check first requires a minimum array length, so short
 * arrays yield false rather than an index error.
 */
package app.core;

public class ImageTypeMatcher {

    public static boolean isOgg(int[] bytes) {
        if (bytes.length > 3) {
            return (bytes[0] == 0x4f && bytes[1] == 0x67 && bytes[2] == 0x67 && bytes[3] == 0x53);
        }
        return false;
    }

    /**
     * Entries must be unsigned 0 to 255: a signed byte widened as is turns 0xff into -1, which
     * never matches.
     */
    public static boolean isAac(int[] bytes) {
        if (bytes.length > 1) {
            return (bytes[0] == 0xff && bytes[1] == 0xf1) || (bytes[0] == 0xff && bytes[1] == 0xf9);
        }
        return false;
    }

    public static boolean isWav(int[] bytes) {
        // Positions 4 through 7 are not compared, so any values there are accepted.
        if (bytes.length > 11) {
            return (bytes[0] == 0x52 && bytes[1] == 0x49 && bytes[2] == 0x46 && bytes[3] == 0x46 &&
                    bytes[8] == 0x57 && bytes[9] == 0x41 && bytes[10] == 0x56 && bytes[11] == 0x45);
        }
        return false;
    }

    public static boolean isFlac(int[] bytes) {
        if (bytes.length > 3) {
            return (bytes[0] == 0x66 && bytes[1] == 0x4c && bytes[2] == 0x61 && bytes[3] == 0x43);
        }
        return false;
    }

    /**
     * Every recognised type maps to "AUDIO"; detectMimeType only ever returns the exact string
     * "Unknown" otherwise.
     */
    public static String getCategory(int[] bytes) {
        String category = "AUDIO";
        String type = detectMimeType(bytes);
        if (type.equalsIgnoreCase("Unknown")) {
            category = "Unknown";
        }
        return category;
    }

    public static boolean isAmr(int[] bytes) {
        if (bytes.length > 11) {
            return (bytes[0] == 0x23 && bytes[1] == 0x21 && bytes[2] == 0x41 &&
                    bytes[3] == 0x4d && bytes[4] == 0x52 && bytes[5] == 0x0a);
        }
        return false;
    }

    public static boolean isM4a(int[] bytes) {
        // Accepts either of two patterns: seven values at positions 4 through 10, or four values
        // at the start; eleven entries are enough for both.
        if (bytes.length > 10) {
            return (bytes[4] == 0x66 && bytes[5] == 0x74 && bytes[6] == 0x79 && bytes[7] == 0x70 &&
                    bytes[8] == 0x4d && bytes[9] == 0x34 && bytes[10] == 0x41) ||
                    (bytes[0] == 0x4d && bytes[1] == 0x34 && bytes[2] == 0x41 && bytes[3] == 0x20);
        }
        return false;
    }
    /**
     * The first matching check wins, starting with MP3, so the order decides the result for any
     * header that satisfies more than one pattern.
     */
    public static String detectMimeType(int[] bytes) {
        if (isMp3(bytes)) {
            return "audio/mpeg";
        } else if (isM4a(bytes)) {
            return "audio/m4a";
        } else if (isOgg(bytes)) {
            return "audio/ogg";
        } else if (isFlac(bytes)) {
            return "audio/x-flac";
        } else if (isWav(bytes)) {
            return "audio/x-wav";
        } else if (isAmr(bytes)) {
            return "audio/amr";
        } else if (isAac(bytes)) {
            return "audio/aac";
        }
        return "Unknown";
    }

    public static boolean isMp3(int[] bytes) {
        if (bytes.length > 2) {
            return (bytes[0] == 0x49 && bytes[1] == 0x44 && bytes[2] == 0x33) ||
                    (bytes[0] == 0xff && bytes[1] == 0xfb);
        } else {
            return false;
        }
    }

}
