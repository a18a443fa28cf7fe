/*
 * Builds a fixed extension-to-MIME table once in a static block. Helpers pull an extension out of
 * a name, path or URL and classify it by MIME prefix. Classification always goes extension, then
 * MIME, then prefix test. An extension missing from the table therefore falls into no category and
 * is not even a file.
 */
package app.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File extensions and MIME types of the attachments the app sends and stores: which folder
 * (video, audio, image, document, other file) and which preview each belongs to.
 */
public final class MediaTypes2 {

    private static final Map<String, String> MIME = new HashMap<>();

    static {
        // Keys are lower case and lookups lower-case their input, so new rows must also use
        // lower-case extensions to match.
        String[][] table = {
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"webp", "image/webp"}, {"bmp", "image/bmp"}, {"heic", "image/heic"},
                {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"mkv", "video/x-matroska"}, {"webm", "video/webm"},
                {"mov", "video/quicktime"}, {"avi", "video/x-msvideo"},
                {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"amr", "audio/amr"},
                {"ogg", "audio/ogg"}, {"opus", "audio/opus"}, {"wav", "audio/wav"}, {"3ga", "audio/3gpp"},
                {"pdf", "application/pdf"}, {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"odt", "application/vnd.oasis.opendocument.text"},
                {"ods", "application/vnd.oasis.opendocument.spreadsheet"},
                {"txt", "text/plain"}, {"csv", "text/csv"}, {"vcf", "text/x-vcard"}, {"zip", "application/zip"},
                {"apk", "application/vnd.android.package-archive"}
        };
        for (String[] row : table) {
            MIME.put(row[0], row[1]);
        }
    }

    private MediaTypes2() {
    }

    /** The extension (lower case, without the dot) of a file name, path or URL; "" if none. */
    public static String getExtension(String fileName) {
        // For example, "files/a/b.PDF?v=1.2" becomes "b.PDF" here and "pdf" below.
        String name = fileNameFromPath(fileName);
        int dot = name.lastIndexOf('.');
        // The English locale keeps lowercasing independent of the device language. "x.tar.gz"
        // gives "gz", and a name ending in '.' gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    public static String fileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        String name = path;
        // The query is cut first, so a '/' or '.' inside it cannot affect the name.
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // With no '/', lastIndexOf gives -1 and the whole string is the name.
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static String getMimeTypeFromExtension(String extension) {
        return extension == null ? null : MIME.get(extension.toLowerCase(Locale.ENGLISH));
    }

    /** The MIME type of a path by its extension; application/octet-stream when unknown. */
    public static String getMimeType(String path) {
        String mime = getMimeTypeFromExtension(getExtension(path));
        return mime == null ? "application/octet-stream" : mime;
    }

    private static String mimeOf(String extension) {
        String mime = getMimeTypeFromExtension(extension);
        // An unknown or null extension gives "", so the prefix tests below just return false.
        return mime == null ? "" : mime;
    }

    public static boolean isImage(String extension) {
        return mimeOf(extension).startsWith("image/");
    }

    public static boolean isVideo(String extension) {
        return mimeOf(extension).startsWith("video/");
    }

    public static boolean isAudio(String extension) {
        return mimeOf(extension).startsWith("audio/");
    }

    /** PDF, office and text documents. */
    public static boolean isDocument(String extension) {
        String mime = mimeOf(extension);
        // && binds tighter than ||. vnd.* types count unless they end in "archive", which leaves
        // out apk. csv and vcf count through text/, while zip and images do not.
        return mime.equals("application/pdf") || mime.startsWith("application/vnd.") && !mime.endsWith("archive")
                || mime.equals("application/msword") || mime.startsWith("text/");
    }

    /** Any other known file type. */
    public static boolean isFile(String extension) {
        // True for every extension in the table, images and videos included.
        return !mimeOf(extension).isEmpty();
    }

    /** True for types the media preview shows (images and videos). */
    public static boolean isSupported(String mimeType) {
        // Takes a MIME type, not an extension like the other tests.
        return mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/"));
    }
}
