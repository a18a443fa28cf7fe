/*
 * Callers pass both the raw bytes and the same leading bytes as an int array. The int array drives
 * the prefix checks, and the byte array is searched for markers deeper in the file. Each detector
 * returns UNKNOWN rather than null when nothing matches, so callers can try the detectors in turn.
 */
package app.core;

import java.nio.charset.StandardCharsets;

/**
 * The MIME type a file's leading bytes show (FileTypeDetector): ZIP, OOXML office documents, PDF,
 * images, and audio and video through ImageTypeMatcher (audio) and PdfTypeMatcher (video).
 * "Unknown" when nothing matches; a legacy (OLE2) office file that is not a Word document gives
 * the common prefix of the Excel and PowerPoint types.
 */
public final class FileSignatures {

    public static final String UNKNOWN = "Unknown";

    private FileSignatures() {
    }

    /** Index of tag in data, -1 if absent (an empty tag is found at 0). */
    public static int indexOf(byte[] data, byte[] tag) {
        // Naive search that compares the tag at every offset, so data "xxPK" with tag "PK" returns
        // 2.
        outer:
        for (int i = 0; i + tag.length <= data.length; i++) {
            for (int j = 0; j < tag.length; j++) {
                if (data[i + j] != tag[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * b must hold bytes as unsigned values from 0 to 255, or signatures with bytes above 0x7F
     * never match; an array that is too short is a plain mismatch.
     */
    private static boolean startsWith(int[] b, int... signature) {
        if (b.length < signature.length) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            if (b[i] != signature[i]) {
                return false;
            }
        }
        return true;
    }

    public static String zip(int[] b) {
        // Accepts a local file header or an end-of-central-directory record, which is how an
        // archive with no entries starts.
        return startsWith(b, 0x50, 0x4B, 0x03, 0x04) || startsWith(b, 0x50, 0x4B, 0x05, 0x06)
                ? "application/zip" : UNKNOWN;
    }

    /** OOXML documents: a ZIP whose entries name word/, xl/ or ppt/; legacy OLE2 office files. */
    public static String office(byte[] data, int[] b) {
        if (startsWith(b, 0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1)) {
            // Checks the OLE2 header first. The Word marker is searched as UTF-16LE, one byte per
            // character with zero bytes in between, which the ISO-8859-1 encoding keeps byte for
            // byte.
            return indexOf(data, "W\0o\0r\0d\0D\0o\0c".getBytes(StandardCharsets.ISO_8859_1)) >= 0
                    ? "application/msword" : "application/vnd.ms-";
        }
        // OOXML needs the local file header, so an empty ZIP never reaches the entry checks.
        if (!startsWith(b, 0x50, 0x4B, 0x03, 0x04)) {
            return UNKNOWN;
        }
        // The order of checks settles ties: an archive that names both word/ and xl/ is reported
        // as a Word document.
        if (indexOf(data, "word/".getBytes(StandardCharsets.US_ASCII)) >= 0) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        if (indexOf(data, "xl/".getBytes(StandardCharsets.US_ASCII)) >= 0) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if (indexOf(data, "ppt/".getBytes(StandardCharsets.US_ASCII)) >= 0) {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        return UNKNOWN;
    }

    /** "%PDF-" at the start and "%%EOF" somewhere in the file. */
    public static String pdf(byte[] data, int[] b) {
        // The header in b and the trailer in data must both match, so a file without the trailer
        // is not reported as a PDF.
        return startsWith(b, 0x25, 0x50, 0x44, 0x46, 0x2D) && indexOf(data, "%%EOF".getBytes(StandardCharsets.US_ASCII)) > 0
                ? "application/pdf" : UNKNOWN;
    }

    public static String image(int[] b) {
        if (startsWith(b, 0xFF, 0xD8, 0xFF)) {
            return "image/jpeg";
        }
        if (startsWith(b, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) {
            return "image/png";
        }
        if (startsWith(b, 0x47, 0x49, 0x46, 0x38)) {
            return "image/gif";
        }
        if (startsWith(b, 0x42, 0x4D)) {
            return "image/bmp";
        }
        // The length check guards the reads at offsets 8 to 11, where WebP needs four form bytes
        // after the RIFF prefix.
        if (b.length > 11 && startsWith(b, 0x52, 0x49, 0x46, 0x46) && b[8] == 0x57 && b[9] == 0x45 && b[10] == 0x42 && b[11] == 0x50) {
            return "image/webp";
        }
        return UNKNOWN;
    }

    /** Audio (ImageTypeMatcher) or video (PdfTypeMatcher) types. */
    public static String media(byte[] data, int[] b) {
        // Any result other than UNKNOWN from the audio matcher wins; only when it finds nothing is
        // video tried.
        String audio = ImageTypeMatcher.detectMimeType(b);
        if (!UNKNOWN.equals(audio)) {
            return audio;
        }
        String video = PdfTypeMatcher.detectMimeType(data, b);
        // The video matcher signals no match with an empty string, which is mapped here to
        // UNKNOWN.
        return video.isEmpty() ? UNKNOWN : video;
    }
}
