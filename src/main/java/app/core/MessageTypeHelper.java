/*
 * Sorts an attachment into a sent or received MessageType by its path and extension, checks
 * whether the device has a connected active network, turns millisecond spans into whole hours or
 * minutes, and formats time stamps. Every method is static and keeps no state. Many public methods
 * are plain aliases that delegate to one implementation, so a change to getMediaType,
 * isNetworkAvailable, millisToHours or convertMillis also changes every alias of it.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The message type of an attachment from its file name or URL, network state and time spans.
 */
public final class MessageTypeHelper {

    private MessageTypeHelper() {
    }

    /**
     * Every branch of getMediaType goes through this, so the direction flag is applied in one
     * place: true gives the _SENT constant, false the _RECEIVED one.
     */
    private static MessageType.Type pick(boolean sent, MessageType.Type whenSent, MessageType.Type whenReceived) {
        return sent ? whenSent : whenReceived;
    }

    /**
     * IMAGE, VIDEO, AUDIO, PDF, OFFICE, VCF, GIMOJI (a path under /gimojis/) or OTHER, as the
     * _SENT or _RECEIVED type.
     */
    public static MessageType.Type getMediaType(String fileName, boolean sent) {
        // The gimoji test ignores case and runs before the extension lookup, so a path such as
        // ".../Gimojis/smile.png" gives GIMOJI rather than IMAGE; a null name skips it and goes
        // straight to MediaTypes2.getExtension.
        if (fileName != null && fileName.toLowerCase(Locale.ENGLISH).contains("/gimojis/")) {
            return pick(sent, MessageType.Type.GIMOJI_SENT, MessageType.Type.GIMOJI_RECEIVED);
        }
        String extension = MediaTypes2.getExtension(fileName);
        if (MediaTypes2.isImage(extension)) {
            return pick(sent, MessageType.Type.IMAGE_SENT, MessageType.Type.IMAGE_RECEIVED);
        }
        if (MediaTypes2.isVideo(extension)) {
            return pick(sent, MessageType.Type.VIDEO_SENT, MessageType.Type.VIDEO_RECEIVED);
        }
        if (MediaTypes2.isAudio(extension)) {
            return pick(sent, MessageType.Type.AUDIO_SENT, MessageType.Type.AUDIO_RECEIVED);
        }
        // The order of tests settles any overlap: image, video and audio come first, then pdf and
        // vcf, then documents, and anything unmatched falls to OTHER. pdf and vcf are compared
        // with equals, so they match only when getExtension returns exactly that case.
        if (extension.equals("pdf")) {
            return pick(sent, MessageType.Type.PDF_SENT, MessageType.Type.PDF_RECEIVED);
        }
        if (extension.equals("vcf")) {
            return pick(sent, MessageType.Type.VCF_SENT, MessageType.Type.VCF_RECEIVED);
        }
        if (MediaTypes2.isDocument(extension)) {
            return pick(sent, MessageType.Type.OFFICE_SENT, MessageType.Type.OFFICE_RECEIVED);
        }
        return pick(sent, MessageType.Type.OTHER_SENT, MessageType.Type.OTHER_RECEIVED);
    }

    /**
     * This and the four methods below take the same arguments as getMediaType and return its
     * result unchanged.
     */
    public static MessageType.Type getFileType(String fileName, boolean sent) {
        return getMediaType(fileName, sent);
    }

    public static MessageType.Type detectMessageType(String fileName, boolean sent) {
        return getMediaType(fileName, sent);
    }

    public static MessageType.Type detectMimeCategory(String fileName, boolean sent) {
        return getMediaType(fileName, sent);
    }

    public static MessageType.Type detectContentType(String fileName, boolean sent) {
        return getMediaType(fileName, sent);
    }

    public static MessageType.Type parse(String fileName, boolean sent) {
        return getMediaType(fileName, sent);
    }

    /** The extension of a file name without the dot, lower case unless lowerCase is false. */
    public static String getFileExtension(String fileName, boolean lowerCase) {
        String extension = MediaTypes2.getExtension(fileName);
        // Upper-casing uses Locale.ENGLISH so that device locale rules, such as the Turkish dotted
        // and dotless i, cannot change the letters.
        return lowerCase ? extension : extension.toUpperCase(Locale.ENGLISH);
    }

    public static boolean isNetworkAvailable(Context context) {
        // Any exception, including the NullPointerException from a null context, is logged and
        // reported as offline rather than thrown.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network gives null here, which also counts as offline.
            return info != null && info.isConnected();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        }
    }

    /**
     * isConnected and isOnline both return isNetworkAvailable's result unchanged.
     */
    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static long millisToHours(long millis) {
        // Integer division truncates toward zero: 5_400_000 ms (1.5 h) gives 1, and -5_400_000
        // gives -1.
        return millis / 3_600_000L;
    }

    public static long toHours(long millis) {
        return millisToHours(millis);
    }

    public static long getElapsedHours(long millis) {
        return millisToHours(millis);
    }

    /** Whole minutes in a span of milliseconds. */
    public static long convertMillis(long millis) {
        // Truncates like millisToHours: 119_999 ms gives 1 minute.
        return millis / 60_000L;
    }

    /**
     * Despite its name, this returns whole minutes from convertMillis, not milliseconds.
     */
    public static long toMillis(long millis) {
        return convertMillis(millis);
    }

    /** A time stamp as "dd MMM yyyy, hh:mm a". */
    public static String format(long timeMillis) {
        // A new formatter is built on each call, since SimpleDateFormat instances are not
        // thread-safe; it uses the default time zone, and "hh ... a" gives a 12-hour clock with an
        // AM/PM marker.
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(timeMillis));
    }
}
