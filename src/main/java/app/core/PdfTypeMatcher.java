/*
 * Classifies a media file by comparing its leading bytes with fixed signatures. detectMimeType
 * runs the matchers in a fixed order and returns the label of the first that fits, or "Unknown";
 * classifyMedia reduces that label to "VIDEO" or "Unknown". Each matcher reads an int array of
 * header values, which must hold unsigned values 0–255 for comparisons such as 0xb2 to succeed.
 * The two EBML matchers also take the raw byte array and search its first 4096 bytes for a tag
 * through hasMatroskaDocType.
 */
package app.core;

import java.util.Arrays;

/**
 * Video MIME-type detector based on magic bytes (file signatures).
 */
public class PdfTypeMatcher {

    public static boolean hasMatroskaDocType(byte[] data, byte[] tag, int[] b) {
        // Caps the search at the first 4096 bytes; shorter input is searched whole, and an empty
        // array yields an empty header.
        int limit = Math.min(data.length, 4096);
        byte[] header = Arrays.copyOfRange(data, 0, limit);
        int pos = FileSignatures.indexOf(header, tag);
        // A position below 3 would make pos - 3 negative, so such positions are rejected before b
        // is indexed.
        if (pos < 3) return false;
        // Requires the two header values three and two places before the tag to be 0x42 then 0x82;
        // for a tag found at position 20 this reads b[17] and b[18].
        return b[pos - 3] == 0x42 && b[pos - 2] == 0x82;
    }

    /**
     * Order decides the result when signatures overlap: the brand and M4V checks run before
     * isQuickTime, whose first branch accepts the same offset 4–7 marker, and the longer matroska
     * tag is tried before the shorter tag on the same four-value prefix.
     */
    public static String detectMimeType(byte[] data, int[] b) {
        if (isMp4Brand(b))   return "video/mp4";
        if (isM4v(b))        return "video/m4v";
        if (isMatroska(data, b)) return "video/x-matroska";
        // A match here ends the chain with an empty string, so the later checks are skipped.
        if (isEbmlContainer(data, b)) return "";
        if (isQuickTime(b))  return "video/quicktime";
        if (isAvi(b))        return "video/x-msvideo";
        if (isAsf(b))            return "";
        if (isMpeg(b))           return "video/mpeg";
        if (isFlv(b))            return "";
        if (is3gp(b))            return "video/3gpp";
        return "Unknown";
    }

    public static String classifyMedia(byte[] data, int[] headerBytes) {
        String mime = detectMimeType(data, headerBytes);
        // Only the label "Unknown", compared without case, maps to "Unknown"; every other result,
        // including an empty string, becomes "VIDEO".
        if (mime.equalsIgnoreCase("Unknown")) return "Unknown";
        return "VIDEO";
    }

    // --- matchers ---

    public static boolean isAsf(int[] b)  {
        // Needs at least ten values and matches a fixed ten-byte prefix at offsets 0–9.
        return b.length > 9 && b[0] == 0x30 && b[1] == 0x26 && b[2] == 0xb2 && b[3] == 0x75
            && b[4] == 0x8e && b[5] == 0x66 && b[6] == 0xcf && b[7] == 0x11
            && b[8] == 0xa6 && b[9] == 0xd9;
    }

    public static boolean isQuickTime(int[] b) {
        // Requires at least 16 values even though three branches read only up to offset 7; a match
        // comes from a fixed eight-byte start, a four-byte marker at offset 4 in one of two forms,
        // or a marker at offset 12.
        return b.length > 15
            && ((b[0] == 0x00 && b[1] == 0x00 && b[2] == 0x00 && b[3] == 0x14
                    && b[4] == 0x66 && b[5] == 0x74 && b[6] == 0x79 && b[7] == 0x70)
                || (b[4] == 0x6d && b[5] == 0x6f && b[6] == 0x6f && b[7] == 0x76)
                || (b[4] == 0x6d && b[5] == 0x64 && b[6] == 0x61 && b[7] == 0x74)
                || (b[12] == 0x6d && b[13] == 0x64 && b[14] == 0x61 && b[15] == 0x74));
    }

    public static boolean isAvi(int[] b)  {
        // Checks a four-byte prefix at offsets 0–3 and a three-byte marker at 8–10, ignoring
        // offsets 4–7.
        return b.length > 10 && b[0] == 0x52 && b[1] == 0x49 && b[2] == 0x46 && b[3] == 0x46
            && b[8] == 0x41 && b[9] == 0x56 && b[10] == 0x49;
    }

    public static boolean isMp4Brand(int[] b) {
        // Rejects headers of 11 or fewer values before offsets 8–11 are read, and any header
        // lacking the four-byte marker at offsets 4–7.
        if (b.length <= 11 || b[4] != 0x66 || b[5] != 0x74 || b[6] != 0x79 || b[7] != 0x70)
            return false;
        // Accepts the header when offsets 8–11 equal any one of the listed four-byte brand codes.
        return (b[8]  == 0x61 && b[9]  == 0x76 && b[10] == 0x63 && b[11] == 0x31)
            || (b[8]  == 0x64 && b[9]  == 0x61 && b[10] == 0x73 && b[11] == 0x68)
            || (b[8]  == 0x69 && b[9]  == 0x73 && b[10] == 0x6f && b[11] == 0x32)
            || (b[8]  == 0x69 && b[9]  == 0x73 && b[10] == 0x6f && b[11] == 0x33)
            || (b[8]  == 0x69 && b[9]  == 0x73 && b[10] == 0x6f && b[11] == 0x34)
            || (b[8]  == 0x69 && b[9]  == 0x73 && b[10] == 0x6f && b[11] == 0x35)
            || (b[8]  == 0x69 && b[9]  == 0x73 && b[10] == 0x6f && b[11] == 0x36)
            || (b[8]  == 0x69 && b[9]  == 0x73 && b[10] == 0x6f && b[11] == 0x6d)
            || (b[8]  == 0x6d && b[9]  == 0x6d && b[10] == 0x70 && b[11] == 0x34)
            || (b[8]  == 0x6d && b[9]  == 0x70 && b[10] == 0x34 && b[11] == 0x31)
            || (b[8]  == 0x6d && b[9]  == 0x70 && b[10] == 0x34 && b[11] == 0x32)
            || (b[8]  == 0x6d && b[9]  == 0x70 && b[10] == 0x34 && b[11] == 0x76)
            || (b[8]  == 0x6d && b[9]  == 0x70 && b[10] == 0x37 && b[11] == 0x31)
            || (b[8]  == 0x4d && b[9]  == 0x53 && b[10] == 0x4e && b[11] == 0x56)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x41 && b[11] == 0x53)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x53 && b[11] == 0x43)
            || (b[8]  == 0x4e && b[9]  == 0x53 && b[10] == 0x44 && b[11] == 0x43)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x53 && b[11] == 0x48)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x53 && b[11] == 0x4d)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x53 && b[11] == 0x50)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x53 && b[11] == 0x53)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x58 && b[11] == 0x43)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x58 && b[11] == 0x48)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x58 && b[11] == 0x4d)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x58 && b[11] == 0x50)
            || (b[8]  == 0x4e && b[9]  == 0x44 && b[10] == 0x58 && b[11] == 0x53)
            || (b[8]  == 0x46 && b[9]  == 0x34 && b[10] == 0x56 && b[11] == 0x20)
            || (b[8]  == 0x46 && b[9]  == 0x34 && b[10] == 0x50 && b[11] == 0x20);
    }
    public static boolean isM4v(int[] b)  {
        // Uses the same offset 4–7 marker as isMp4Brand but compares only three brand bytes at
        // offsets 8–10.
        return b.length > 10 && b[4] == 0x66 && b[5] == 0x74 && b[6] == 0x79 && b[7] == 0x70
            && b[8] == 0x4d && b[9] == 0x34 && b[10] == 0x56;
    }
    public static boolean isMpeg(int[] b) {
        // The fourth value may be anything from 0xb0 through 0xbf, so both 00 00 01 b3 and 00 00
        // 01 ba match.
        return b.length > 3 && b[0] == 0x00 && b[1] == 0x00 && b[2] == 0x01
            && b[3] >= 0xb0 && b[3] <= 0xbf;
    }
    public static boolean isFlv(int[] b)  {
        // Four fixed values at offsets 0–3; a header of at least four values is needed.
        return b.length > 3 && b[0] == 0x46 && b[1] == 0x4c && b[2] == 0x56 && b[3] == 0x01;
    }
    public static boolean is3gp(int[] b)  {
        // Shares the offset 4–7 marker with the MP4 checks and looks for a three-byte code at
        // offsets 8–10.
        return b.length > 10 && b[4] == 0x66 && b[5] == 0x74 && b[6] == 0x79 && b[7] == 0x70
            && b[8] == 0x33 && b[9] == 0x67 && b[10] == 0x70;
    }
    public static boolean isEbmlContainer(byte[] data, int[] b) {
        // Same four-value prefix as isMatroska, followed by a search for a shorter four-byte tag.
        return data.length > 3 && b[0] == 0x1a && b[1] == 0x45 && b[2] == 0xdf && b[3] == 0xa3
            && hasMatroskaDocType(data, new byte[]{0x77, 0x65, 0x62, 0x6d}, b);
    }
    public static boolean isMatroska(byte[] data, int[] b) {
        // Requires the four-value prefix at offsets 0–3, then the eight-byte tag located by
        // hasMatroskaDocType together with its two preceding marker values.
        return data.length > 3 && b[0] == 0x1a && b[1] == 0x45 && b[2] == 0xdf && b[3] == 0xa3
            && hasMatroskaDocType(data, new byte[]{0x6d, 0x61, 0x74, 0x72, 0x6f, 0x73, 0x6b, 0x61}, b);
    }
}
