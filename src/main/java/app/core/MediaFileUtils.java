/*
 * Resolves display names for Android URIs and stores incoming media, either decoded from a Base64
 * JSON attachment or copied from a content URI, under per-type folders in the application's
 * external files directory. Both storing paths pick the folder from the file extension via
 * MediaTypes2, hand images to FileOpener.saveBitmap instead of writing bytes themselves, and
 * number a new file rather than overwrite one. Each returns the saved path or null, catching every
 * exception rather than throwing.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import in.nic.gimkerala.Gim.Application.GIMApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.json.JSONObject;

public class MediaFileUtils  {

    /**
     * Prefers the provider's display name for content URIs and otherwise, or when the query yields
     * no row, falls back to the last segment of the URI path. The URI must have a scheme, since
     * getScheme is called without a null check.
     */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    result = cursor.getString(index);
                    // Example: display name "report" with MIME type application/pdf gives
                    // extension "pdf" and the result "report.pdf"; a name already ending in "pdf"
                    // is left as is.
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
                    if (extension != null && !result.endsWith(extension)) {
                        result += "." + extension;
                    }
                }
            } finally {
                 if(cursor != null){
                  cursor.close();
                 }
            }
        }
        if(result == null){
            result = uri.getPath();
            // requireNonNull makes a URI without a path fail with NullPointerException instead of
            // returning null.
            int cut = Objects.requireNonNull(result).lastIndexOf('/');
            if(cut != -1){
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Reads the "name", "ext" and "data" keys; a missing key or malformed Base64 lands in the
     * outer catch and null is returned.
     */
    public static String saveBase64Attachment(Context context, JSONObject msgBody) {
        String filePath = null;
        try {
            String fileNameWithoutExt = msgBody.getString("name");
            String fileExt = msgBody.getString("ext");
            String ext = msgBody.getString("ext");

            // Determine folder path and type
            File folder;
            boolean isImage = false;
            if (MediaTypes2.isVideo(ext)) {
                folder = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Media/GimsVideoSent/");
            } else if (MediaTypes2.isAudio(ext)) {
                folder = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Media/GimsAudioSent/");
            } else if (MediaTypes2.isImage(ext)) {
                folder = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Media/GimsImagesSent/");
                isImage = true;
            } else if (MediaTypes2.isDocument(ext)) {
                folder = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Media/GimsDocumentsSent/");
            } else {
                return null; // unsupported type
            }

            // Creates the type folder on first use, along with any missing parents.
            if (!folder.exists()) folder.mkdirs();

            String fullFileName = fileNameWithoutExt;
            if (!fileExt.isEmpty()) {
                fullFileName += "." + fileExt;
            }

            // Avoid overwriting files
            File file = new File(folder, fullFileName);
            int count = 0;
            // Example: with "a.pdf" and "1_a.pdf" present, the loop settles on "2_a.pdf".
            while (file.exists()) {
                file = new File(folder, (++count) + "_" + fullFileName);
            }
            // The name comes from the message, so its canonical path is checked to stay within the
            // type folder before anything is written.
            if (!isInsideFolder(folder, file)) {
                return null;
            }

            byte[] decodedBytes = Base64.decode(msgBody.getString("data"), Base64.DEFAULT);

            // Images are decoded to a bitmap and saved through FileOpener
            if (isImage) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                filePath = FileOpener.saveBitmap(bitmap);
            } else {
                // For non-images, write bytes directly to file
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    fos.write(decodedBytes);
                    // The path is recorded only after the write succeeds; a failed open or write
                    // leaves it null.
                    filePath = file.getPath();
                } catch (FileNotFoundException ignored) {
                } catch (IOException ignored) {
                } finally {
                    if (fos != null) {
                        try { fos.close(); } catch (Exception ignored) {}
                    }
                }
            }

        } catch (Exception e) {
            // Malformed attachment: no path is returned
        }
        return filePath;
    }

    /**
     * Appending the separator keeps a sibling such as "GimsVideoSent2" from matching the prefix of
     * "GimsVideoSent"; canonical paths resolve ".." segments first, so "../x" fails the check. An
     * IOException from canonicalisation reaches the caller's catch and becomes null.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }



    /**
     * Copies the content behind a URI into the matching sent-media folder and returns the new
     * path, or null when the type is unsupported, the name is invalid or copying fails.
     */
    public static String copyUriToFile(Context context, Uri uri) {
        String filePath = null;
        try {
            String fileName = getFileName(context, uri);
            String fileExt = MediaTypes2.getExtension(fileName);
            // Extension taken from the MIME type, appended when the name has none
            String mimeExt = "";

            // With no extension in the name, the MIME type supplies one; mimeExt remembers it so
            // it can be appended to the saved name later.
            if(fileExt == null){
                ContentResolver cr = context.getContentResolver();
                fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
                mimeExt = fileExt;
            }

            File folder;

            boolean isImage = false;
            if(MediaTypes2.isVideo(fileExt)) {
                folder = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Media/GimsVideoSent/");
            }
            else if(MediaTypes2.isAudio(fileExt)) {
                folder = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Media/GimsAudioSent/");
            }
            else if(MediaTypes2.isImage(fileExt)) {
                folder = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Media/GimsImagesSent/");
                isImage = true;
            }
            else if(MediaTypes2.isDocument(fileExt)) {
                folder = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Media/GimsDocumentsSent/");
            }
            else {
                return null;
            }
            if(!folder.exists())
                folder.mkdirs();


            // Images return here, before the name check and numbering below, since saveBitmap is
            // given only the bitmap.
            if(isImage){
                Bitmap bitmap = UriReader.readBitmap(context, uri);
                filePath = FileOpener.saveBitmap(bitmap);
                return filePath;
            }

            InputStream inputStream = null;
            OutputStream outStream = null;

            // Example: "scan" with MIME type application/pdf is saved as "scan.pdf"; a name that
            // had its own extension is unchanged.
            if(!mimeExt.isEmpty())
                fileName += "." + mimeExt;

            // Names rejected by isValidFileName are not copied and the method returns null.
            if(FileInfoBuilder.isValidFileName(fileName)){
                File file = new File(folder, fileName); //File path
                int number = 0;
                while (file.exists()){
                    file = new File(folder, (++number) + "_" + fileName); //File path
                }
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                    outStream = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((len = inputStream.read(buf))>0){
                        outStream.write(buf, 0, len);
                    }
                    filePath = file.getPath();
                } catch (FileNotFoundException e) {
                    AppLogger.log(e.getMessage(), e);
                } catch (IOException e) {
                    AppLogger.log((e.getMessage()),e);
                } finally {
                    // Output is closed before input, and each close is attempted separately so one
                    // failure does not skip the other.
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (Exception e) {
                            AppLogger.log(e.getMessage(),e);
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            AppLogger.log(e.getMessage(),e);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Failures from name lookup, type checks or the bitmap path are logged and null is
            // returned.
            AppLogger.log(e.getMessage(),e);
        }
        return filePath;
    }


}
