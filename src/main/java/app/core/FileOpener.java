/*
 * File Uris and the app context drive everything here. Generic files leave through ACTION_VIEW,
 * with a type guessed from the extension. Chat media go to the app's own viewers, with the message
 * serialized into an extra. Saved bitmaps land in the app's pictures folder. Failures surface as a
 * toast, a log entry or a false or null result rather than an exception, except that openViewer
 * lets startActivity errors propagate.
 */
package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;

import in.nic.gimkerala.Activities.ImageViewer;
import in.nic.gimkerala.Activities.VideoViewer;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Opens a chat's images and videos in the app's viewers and other stored files in the app the
 * platform picks for their type, saves bitmaps into the app's picture folder and deletes local
 * files.
 */
public class FileOpener {

    public static String mimeTypeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ENGLISH));
        }
        return type != null ? type : "*/*";
    }

    public static boolean openFile(File file) {
        // Uses the application context, which is not an Activity; openFile adds
        // FLAG_ACTIVITY_NEW_TASK for exactly this case.
        return openFile(GIMApplication.getAppContext(), file);
    }

    public static boolean openFile(Context context, File file) {
        if (file == null || !file.exists()) {
            SKToast.show(context, "File not found");
            return false;
        }
        // file:// Uris are handed out as the chat screens do, with the exposure check off.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeTypeOf(file));
        // NEW_TASK lets a non-Activity context start the viewer, and the read grant lets the
        // receiving app open the file.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Returns true only once the activity starts. A missing handler shows a toast and other
        // errors are logged, and both return false.
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            SKToast.show(context, "No application found to open this file");
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        return false;
    }

    /**
     * open and openLocalFile are plain aliases of openFile(File).
     */
    public static boolean open(File file) {
        return openFile(file);
    }

    public static boolean openLocalFile(File file) {
        return openFile(file);
    }

    /** A chat's image, in the app's ImageViewer. */
    public static boolean openMessageFile(Context context, ChatClass chat) {
        return openViewer(context, chat, ImageViewer.class);
    }

    /** A chat's video, in the app's VideoViewer. */
    public static boolean openMediaFile(Context context, ChatClass chat) {
        return openViewer(context, chat, VideoViewer.class);
    }

    /** The viewers' extras: URL (the local path), MEDIA_DESC (the caption), TO_FORWARD (the row, as ShareActivity reads it). */
    public static boolean openViewer(Context context, ChatClass chat, Class<?> viewer) {
        // Without an attachment path there is nothing local to show, so the method returns false
        // before building an intent.
        if (chat == null || chat.getAttachmentPath() == null) {
            return false;
        }
        Intent intent = new Intent(context, viewer);
        intent.putExtra("URL", chat.getAttachmentPath());
        intent.putExtra("MEDIA_DESC", new MessageWrapper(chat.getMessage()).getMediaDescription());
        // Wraps the chat in brackets so the extra is a one-element JSON array.
        intent.putExtra("TO_FORWARD", "[" + new Gson().toJson(chat) + "]");
        // Adds NEW_TASK only for non-Activity contexts, which cannot start an activity in their
        // own task without it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Unlike openFile, this method does not catch errors from startActivity.
        context.startActivity(intent);
        return true;
    }

    public static boolean deleteFile(File file) {
        // Returns false for null, a missing file or a failed delete; the short-circuit keeps
        // delete from running on a missing file.
        return file != null && file.exists() && file.delete();
    }

    public static String resolvePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        // file Uris and Uris without a scheme give a plain path; content and other schemes keep
        // the full Uri text.
        return "file".equals(uri.getScheme()) || uri.getScheme() == null ? uri.getPath() : uri.toString();
    }

    /** Writes the bitmap as JPEG into the app's picture folder and returns the file's path. */
    public static String saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Context context = GIMApplication.getAppContext();
        // Uses the app's external pictures folder when external storage is available, and
        // otherwise a "Pictures" folder in internal storage.
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = new File(context.getFilesDir(), "Pictures");
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes JPEG at quality 90; an IOException is logged and the method returns null
            // instead of a path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            AppLogger.log(e.getMessage(), e);
            return null;
        }
        return file.getAbsolutePath();
    }
}
