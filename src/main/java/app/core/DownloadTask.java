/*
 * Downloads the attachment of one chat message in the background and records its progress and
 * outcome. doInBackground parses the JSON transfer description, marks the message DOWNLOADING in
 * MessageStore2 and in the shared GIMApplication.downloadStatus map, and opens an authorised HTTP
 * connection. It then picks a local path with createFileInfo, may reject the download, and streams
 * the bytes to that path or, for encrypted files, to a temp file that is decrypted afterwards.
 * onProgressUpdate broadcasts percentages, and onPostExecute writes the final status and
 * broadcasts a UI refresh; all shared state is keyed by stanzaId.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import com.google.gson.Gson;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * One id is used both to show and to cancel the progress notification, so failure in
     * doInBackground and success in onPostExecute both clear the same notification.
     */
    public static final Integer NOTIFICATION_ID = 101;

    /**
     * May be null; onProgressUpdate then only sends the broadcast.
     */
    public ProgressBar progressBar;
    public String remotePath;
    public MessageWrapper message;
    public Boolean isGroupMessage;
    public String jid;
    public String groupJid;
    public String stanzaId;
    /**
     * Defaults to "N" and is replaced by params[1] when given; only a case-insensitive "Y" changes
     * behaviour.
     */
    public String autoDownload = "N";
    /**
     * An empty value means no signature header is sent with the request.
     */
    public String fileSignature = "";
    public String fileNameE2ee = "";
    /**
     * Set in doInBackground and read again in onPostExecute to locate the saved file.
     */
    public FileInfo fileInfo = null;
    public Context context;

    /**
     * Only the context and progress bar are set here; every message field is filled from the JSON
     * in doInBackground, so onProgressUpdate and onPostExecute depend on that having run.
     */
    public DownloadTask(Context context, ProgressBar progressBar) {
        this.context = context;
        this.progressBar = progressBar;

    }

    /**
     * params[0] must hold the transfer JSON and params[1] an optional auto-download flag. Returns
     * the local path after a full download, "FAILED" when an exception reaches the outer catch, or
     * null when the download is rejected or cancelled.
     */
    @Override
    public String doInBackground(String... params) {
        String result = null;
        OutputStream o = null;
        InputStream i = null;
        HttpURLConnection conn = null;
        boolean failed = false;

        // This read is outside any try, so calling with no params throws before any status is
        // written.
        String data = params[0];
        if (params.length > 1) {
            this.autoDownload = params[1];
        }
        GIMXMPPFileTransferObject t = new GIMXMPPFileTransferObject();
        Gson gson = new Gson();
        t = gson.fromJson(data, GIMXMPPFileTransferObject.class);
        // The wrapped message text is used further down as the download URL.
        message = new MessageWrapper(t.getMessageWrapper());
        remotePath = t.getRemotePath();
        t.getRootPath();
        t.getFileName();
        isGroupMessage = t.isGroupMessages();
        jid = t.getJid();
        stanzaId = t.getStanzaId();
        t.getTimestamp_long();
        groupJid = t.getGroupjid();
        fileSignature = t.getFileSignature();
        fileNameE2ee = t.getFileName_E2EE();

        try {
            MessageStore2 c = new MessageStore2(context);
            try {
                c.openDatabase();
                // The status is written before any network work so the UI can show the download as
                // running; a database failure is only logged, and notifyDataChanged runs in
                // finally so observers refresh either way.
                c.updateDownloadStatus(stanzaId, ChatClass.UploadDownloadStatus.DOWNLOADING, "");
                GIMApplication.downloadStatus.put(stanzaId, "DOWNLOADING");
            } catch (Exception ignored) {
                AppLogger.log(ignored.getMessage(), ignored);
            } finally {
                c.notifyDataChanged();
            }

            NotificationHelper.showMessageNotification(context, "Sandes", "Downloading", "Sandes Download", "Downloaded", NOTIFICATION_ID, new Intent(context, MainActivity.class), false);

            // The URL comes from the message body; remotePath only serves as a fallback source for
            // the file name.
            URL url = new URL(message.getMessage());
            conn = (HttpURLConnection) url.openConnection();
            // Every request carries the current session token as a bearer credential.
            conn.addRequestProperty("Authorization", "Bearer " + UserSession.getAccessToken());

            if (!fileSignature.isEmpty()) {
                conn.addRequestProperty("signature", fileSignature);
            }

            conn.setInstanceFollowRedirects(true);
            int responseCode = conn.getResponseCode();

            if (responseCode != 200) {
                conn.getResponseCode();
                conn.getResponseMessage();
                result = null;
            } else {
                result = "FAILED";
            }

            String filename = "";
            try {
                String disposition = conn.getHeaderField("Content-Disposition");
                if (disposition != null) {
                    // Pulls the file name out of the header, allowing an optional filename* form
                    // with a UTF-8'' prefix and optional quotes. Example: attachment;
                    // filename="report.pdf" becomes report.pdf. If the pattern does not match,
                    // replaceFirst returns the whole header unchanged.
                    filename = disposition.replaceFirst("(?i)^.*filename\\*?=(?:UTF-8'')?\"?([^\"]+)\"?.*$", "$1");
                }
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }

            // HttpURLConnection reports -1 when the length is unknown; progress is then never
            // published.
            int contentLength = conn.getContentLength();
            try {
                // Encrypted files are named from the E2EE name with no source path; plain files
                // use the header name, and createFileInfo falls back to remotePath when that is
                // empty.
                if( t.isEncrypted_file()){
                   fileInfo  = createFileInfo("", fileNameE2ee, true);
                } else {
                    fileInfo = createFileInfo(remotePath, filename,false);
                }

                // createFileInfo returns null only when building the FileInfo itself fails; a
                // returned object can still have no path.
                if (fileInfo == null) {
                    return null;
                } else {
                    // With auto-download set to Y the transfer is abandoned here: the status
                    // becomes DOWNLOAD_FAILED with the planned path, and any file already at that
                    // path is removed.
                    if (this.autoDownload.equalsIgnoreCase("Y") ) {
                        AppLogger.log("GIM-MEDIA: Autodownload Skipped " + contentLength, null);
                        MessageStore2 c0 = new MessageStore2(GIMApplication.getAppContext());

                        try {
                            c0.openDatabase();
                            c0.updateDownloadStatus(stanzaId, ChatClass.UploadDownloadStatus.DOWNLOAD_FAILED, fileInfo.getPath());
                            GIMApplication.downloadStatus.put(stanzaId, "DOWNLOAD_FAILED");
                        } catch (Exception ex) {
                            AppLogger.log(ex.getMessage(), ex);
                        } finally {
                            c0.notifyDataChanged();
                            try {
                                // A false result from delete, for example when no file exists yet,
                                // is only logged.
                                if (!new File(fileInfo.getPath()).delete()) {
                                    AppLogger.log("Unable to delete file ", null);
                                }
                            } catch (Exception e) {
                                AppLogger.log(e.getMessage(), e);
                            }
                        }
                        return null;

                    } else if (this.autoDownload.equalsIgnoreCase("Y") && contentLength > (6 * 1024 * 1024)) {
                        AppLogger.log("Autodownload Skipped " + contentLength, null);
                        MessageStore2 c0 = new MessageStore2(GIMApplication.getAppContext());

                            try {
                                c0.openDatabase();
                                c0.updateDownloadStatus(stanzaId, ChatClass.UploadDownloadStatus.DOWNLOAD_FAILED, fileInfo.getPath());
                                GIMApplication.downloadStatus.put(stanzaId, "DOWNLOAD_FAILED");
                            } catch (Exception ex) {
                                AppLogger.log(ex.getMessage(), ex);
                            } finally {
                                c0.notifyDataChanged();
                                try {
                                    if (!new File(fileInfo.getPath()).delete()) {
                                        AppLogger.log("Unable to delete file ", null);
                                    }
                                } catch (Exception e) {
                                    AppLogger.log(e.getMessage(), e);
                                }
                            }
                            return null;

                    } else if (fileInfo.getExtension() != null && fileInfo.getExtension().toLowerCase().equalsIgnoreCase("apk") && !this.jid.startsWith("gim-portal@apigateway")) {
                        AppLogger.log("Skipping unauthorised APK file", null);
                        MessageStore2 c0 = new MessageStore2(context);

                        try {
                            c0.openDatabase();
                            c0.updateDownloadStatus(stanzaId, ChatClass.UploadDownloadStatus.DOWNLOAD_FAILED,fileInfo.getPath());
                            GIMApplication.downloadStatus.put(stanzaId, "DOWNLOAD_FAILED");
                        } catch (Exception ex) {
                            AppLogger.log(ex.getMessage(), ex);
                        } finally {
                            c0.notifyDataChanged();
                            try {
                                if(!new File(fileInfo.getPath()).delete()){
                                    AppLogger.log("Unable to delete file ", null);
                                }
                            } catch (Exception e) {
                                AppLogger.log(e.getMessage(), e);
                            }
                        }
                        return null;
                    }
                }
            } catch (Exception e) {
                // Mark the download as failed, then carry on with it
                MessageStore2 c0 = new MessageStore2(context);
                try {
                    c0.openDatabase();
                    // The path is left empty because fileInfo may not have been built when this
                    // catch runs.
                    c0.updateDownloadStatus(stanzaId, ChatClass.UploadDownloadStatus.DOWNLOAD_FAILED, "");
                    GIMApplication.downloadStatus.put(stanzaId, "DOWNLOAD_FAILED");
                } catch (Exception ex) {
                    AppLogger.log(ex.getMessage(), ex);
                } finally {
                    c0.notifyDataChanged();
                }
            }

            // HttpURLConnection throws here for error status codes, which sends control to the
            // outer catch and yields "FAILED".
            i = conn.getInputStream();
            File tempFile = null;
            if (t.isEncrypted_file()) {
                // Encrypted bytes go to a temp file in the default temp directory; the plain
                // result is written to fileInfo's path only by the decryption step.
                tempFile = File.createTempFile("fileDown_", ".enc");
                o = new FileOutputStream(tempFile);
            } else {
                // If createFileInfo left the path unset this throws, and the outer catch reports
                // "FAILED".
                o = new FileOutputStream(fileInfo.getPath());
            }

            byte data1[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = i.read(data1)) != -1) {
                // Cancellation requested through cancelFlags is checked before each 4096-byte
                // chunk is written; only the in-memory status is set to DOWNLOAD_FAILED here, and
                // the database is updated later by onPostExecute.
                if (GIMApplication.cancelFlags != null && GIMApplication.cancelFlags.containsKey(stanzaId) && GIMApplication.cancelFlags.get(stanzaId)) {
                    GIMApplication.downloadStatus.put(stanzaId, "DOWNLOAD_FAILED");
                    i.close();
                    return null;
                }
                // A task cancelled through AsyncTask.cancel gets onCancelled instead of
                // onPostExecute, so no final status is written for it.
                if (isCancelled()) {
                    i.close();
                    return null;
                }
                total += count;
                if (contentLength > 0) {
                    // Multiplying the long total avoids int overflow on large files. Example:
                    // 1,048,576 of 4,194,304 bytes gives 104,857,600 / 4,194,304 = 25 percent.
                    publishProgress((int) ((total * 100) / contentLength));
                }
                o.write(data1, 0, count);
            }
            if (t.isEncrypted_file()) {
                // Constructed only for its side effects
                new FileDecryptor(tempFile.toString(), fileInfo.getPath(), t);
            }
            // Asks the media scanner to index the final path; the callback only logs the scanned
            // path and uri.
            MediaScannerConnection.scanFile(
                    GIMApplication.getAppContext(),
                    new String[]{fileInfo.getPath()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppLogger.log("ExternalStorage Scanned " + path + ":", null);
                            AppLogger.log("ExternalStorage -> uri=" + uri, null);
                        }
                    });
        } catch (Exception ex) {
            // Marks the run as failed so the finally block returns "FAILED", and removes the
            // progress notification.
            failed = true;
            AppLogger.log(ex.getMessage(), ex);
            NotificationHelper.cancelNotification(context, NOTIFICATION_ID);
        } finally {
            // Runs on every exit, including the early returns; the early returns still yield null
            // because their value is fixed before this block runs.
            if (o != null) FileInfoBuilder.closeStream(o);
            try {
                // On normal completion the result is the saved path, or null if fileInfo was never
                // built.
                result = failed ? "FAILED" : (fileInfo != null ? fileInfo.getPath() : null);
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
            if (i != null) FileInfoBuilder.closeInputStream(i);
            // Disconnecting after the streams are closed releases the connection even when the
            // download was rejected or cancelled.
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        if (progressBar != null) {
            progressBar.setProgress(Integer.parseInt(Long.toString(progress[0])));
        }

        final Intent uploadIntent = new Intent("in.nic.gimkerala.gimpack.DOWNLOAD_PROGRESS");
        uploadIntent.setPackage(context.getPackageName());
        uploadIntent.putExtra("b_from", jid);
        uploadIntent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_FROM_GROUP", groupJid);
        uploadIntent.putExtra("b_body", message.getWrappedMessageToSend());
        uploadIntent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", stanzaId);
        uploadIntent.putExtra("in.nic.gimkerala.gimpack.UD_PERCENTAGE", Integer.toString(progress[0]));
        // The broadcast is limited to this app's package and to receivers holding the given
        // permission.
        context.sendBroadcast(uploadIntent, "in.nic.gimkerala.GIMPERMISSION");
        super.onProgressUpdate(progress);
    }

    @Override
    public void onPostExecute(String result) {
        Intent uploadIntent;
        try {
            if (GIMApplication.cancelFlags != null && GIMApplication.cancelFlags.containsKey(stanzaId)) {
                GIMApplication.cancelFlags.remove(stanzaId);
            }
        } catch (Exception e) {
            // Nothing to do
        }
        // Success is confirmed only if a file exists at fileInfo's path; a path string without a
        // file counts as a failure with a null path.
        if (result != null && !result.equals("FAILED")) {

            NotificationHelper.cancelNotification(context, NOTIFICATION_ID);


            File test = new File(fileInfo.getPath());
            if (test.exists()) {

                MessageStore2 c = new MessageStore2(GIMApplication.getAppContext());
                try {
                    GIMApplication.downloadStatus.put(stanzaId, "DOWNLOAD_SUCCESS");

                    c.openDatabase();
                    c.updateDownloadStatus(stanzaId, ChatClass.UploadDownloadStatus.DOWNLOAD_SUCCESS, test.getAbsolutePath());
                } catch (Exception ignored) {
                    AppLogger.log(ignored.getMessage(), ignored);
                } finally {
                    c.notifyDataChanged();
                }

                // Group messages are refreshed by group jid and direct messages by contact jid,
                // with the stanza id as an extra.
                if (this.isGroupMessage) {
                    uploadIntent = new Intent("in.nic.gimkerala.gimpack.REFRESH_UI_GROUP");
                    uploadIntent.putExtra("b_from", groupJid);
                } else {
                    uploadIntent = new Intent("in.nic.gimkerala.gimpack.REFRESH_UI");
                    uploadIntent.putExtra("b_from", jid);
                }

                uploadIntent.setPackage(context.getPackageName());
                uploadIntent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", stanzaId);
                context.sendBroadcast(uploadIntent, "in.nic.gimkerala.GIMPERMISSION");

            } else {
                MessageStore2 c = new MessageStore2(GIMApplication.getAppContext());

                try {
                    c.openDatabase();
                    c.updateDownloadStatus(stanzaId, ChatClass.UploadDownloadStatus.DOWNLOAD_FAILED, null);
                    GIMApplication.downloadStatus.put(stanzaId, "DOWNLOAD_FAILED");
                } catch (Exception ignored) {
                    AppLogger.log(ignored.getMessage(), ignored);
                } finally {
                    c.notifyDataChanged();
                }
            }

        } else if (result != null && result.equals("FAILED")) {
            MessageStore2 c = new MessageStore2(GIMApplication.getAppContext());

            try {
                c.openDatabase();
                c.updateDownloadStatus(stanzaId, ChatClass.UploadDownloadStatus.DOWNLOAD_FAILED, null);
                GIMApplication.downloadStatus.put(stanzaId, "DOWNLOAD_FAILED");
            } catch (Exception ignored) {
                AppLogger.log(ignored.getMessage(), ignored);
            } finally {
                c.notifyDataChanged();
            }
        }
        // This refresh is sent for every result, including null, so listening screens always
        // reload the message state.
        if (this.isGroupMessage) {
            uploadIntent = new Intent("in.nic.gimkerala.gimpack.REFRESH_UI_GROUP");
            uploadIntent.putExtra("b_from", groupJid);
        } else {
            uploadIntent = new Intent("in.nic.gimkerala.gimpack.REFRESH_UI");
            uploadIntent.putExtra("b_from", jid);
        }
        uploadIntent.setPackage(context.getPackageName());
        uploadIntent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", stanzaId);
        context.sendBroadcast(uploadIntent, "in.nic.gimkerala.GIMPERMISSION");
    }

    /**
     * Builds the local target for a download: the name falls back to the last part of source for
     * plain files, the extension is the text after the last dot, and the folder under the app's
     * external "GIMS" files directory is chosen by MediaTypes2's type checks. The path is set only
     * when there is an extension, the folder exists or can be created, and the name resolves
     * inside it; otherwise the FileInfo has no path. Exceptions are logged and the partly filled
     * object is returned.
     */
    public final FileInfo createFileInfo(String source, String name, boolean isE2EE) {
        FileInfo fileInfo = null;
        String extension = null;
        try {
            fileInfo = new FileInfo();
            // E2EE names are never replaced; a null E2EE name makes lastIndexOf throw, and the
            // caught exception leaves a FileInfo with no name or path.
            if(!isE2EE && (name == null || name.isEmpty())){
                name = MediaTypes2.fileNameFromPath(source);
            }

            // Requiring i > 0 means a leading dot is not an extension. Example: "a.tar.gz" gives
            // "gz", ".profile" and "README" give none, so no path is set for them.
            int i = name.lastIndexOf('.');
            if (i > 0) {
                extension = name.substring(i + 1);
            }
            fileInfo.setName(name);
            fileInfo.setExtension(extension);

            File outputDir;

            if (extension != null) {
                if (MediaTypes2.isVideo(extension)) {
                    outputDir = new File(GIMApplication.getAppContext().getExternalFilesDir("GIMS"), "Media/GimsVideo");
                } else if (MediaTypes2.isAudio(extension)) {
                    outputDir = new File(GIMApplication.getAppContext().getExternalFilesDir("GIMS"), "Media/GimsAudio");
                } else if (MediaTypes2.isImage(extension)) {
                    outputDir = new File(GIMApplication.getAppContext().getExternalFilesDir("GIMS"), "Media/GimsImages");
                } else if (MediaTypes2.isDocument(extension)) {
                    outputDir = new File(GIMApplication.getAppContext().getExternalFilesDir("GIMS"), "Media/GimsDocuments");
                } else if (MediaTypes2.isFile(extension)) {
                    outputDir = new File(GIMApplication.getAppContext().getExternalFilesDir("GIMS"), "Files");
                } else {
                    // Extensions that match no known type go to the documents folder.
                    outputDir = new File(GIMApplication.getAppContext().getExternalFilesDir("GIMS"), "Media/GimsDocuments");
                }

                if (!outputDir.exists()) {
                    // If mkdirs fails the path stays unset, and the write in doInBackground then
                    // fails.
                    if (outputDir.mkdirs() && isInsideDir(outputDir, name)) {
                        fileInfo.setPath(outputDir.getAbsolutePath() + "/" + name);
                    }
                } else if (isInsideDir(outputDir, name)) {
                    fileInfo.setPath(outputDir.getAbsolutePath() + "/" + name);
                }
            }
        } catch (Exception ex) {
            AppLogger.log(ex.getMessage(), ex);
        }
        return fileInfo;
    }

    /**
     * Compares canonical paths so names such as "../x" that resolve outside dir are refused. The
     * separator appended to base stops a sibling folder from matching: a file in "GimsVideo2" does
     * not start with ".../GimsVideo/".
     */
    private static boolean isInsideDir(File dir, String name) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return new File(dir, name).getCanonicalPath().startsWith(base);
    }
}
