/*
 * Uploads files over HTTP through the server's upload service, with one uploader per XMPP
 * connection kept in a weak map so that its entry can go once the connection is no longer
 * referenced elsewhere. uploadFile discovers the upload service on first use, uploads the file,
 * and reports the outcome to an optional progress listener using two sentinel values before it
 * returns the URL or rethrows the error.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.FileUpload;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;
import org.jivesoftware.smackx.httpfileupload.UploadProgressListener;

/**
 * XEP-0363 upload of a file through the server's upload service (Smack's HttpFileUploadManager).
 * Besides the byte counts, the listener hears (-10, -10) once the upload has finished and
 * (-20, -20) when it failed.
 */
public final class FileUploader {

    /**
     * The sentinels are negative so that a listener can tell them from real byte counts, which are
     * never below zero.
     */
    public static final long UPLOAD_DONE = -10;
    public static final long UPLOAD_FAILED = -20;

    /**
     * WeakHashMap is not thread-safe, so it is read and written only inside the synchronized
     * getInstanceFor.
     */
    private static final Map<XMPPConnection, FileUploader> INSTANCES = new WeakHashMap<>();

    private final HttpFileUploadManager manager;

    private FileUploader(XMPPConnection connection) {
        this.manager = HttpFileUploadManager.getInstanceFor(connection);
    }

    public static synchronized FileUploader getInstanceFor(XMPPConnection connection) {
        FileUploader uploader = INSTANCES.get(connection);
        if (uploader == null) {
            uploader = new FileUploader(connection);
            INSTANCES.put(connection, uploader);
        }
        return uploader;
    }

    public URL uploadFile(File file) throws InterruptedException, XMPPException.XMPPErrorException, SmackException, IOException {
        return uploadFile(file, null);
    }

    public URL uploadFile(File file, UploadProgressListener listener) throws InterruptedException, XMPPException.XMPPErrorException, SmackException, IOException {
        try {
            // Discovery runs only until a service has been found. The second check catches a
            // server that offers no upload service, which is reported as an unsupported feature.
            if (!manager.isUploadServiceDiscovered()) {
                manager.discoverUploadService();
            }
            if (!manager.isUploadServiceDiscovered()) {
                throw new SmackException.FeatureNotSupportedException("HTTP File Upload");
            }
            // Without a listener there are no progress calls and no sentinels at all.
            URL url = listener == null ? manager.uploadFile(file) : manager.uploadFile(file, listener);
            if (listener != null) {
                // The done sentinel comes after Smack's last progress call and before the URL is
                // returned.
                listener.onUploadProgress(UPLOAD_DONE, UPLOAD_DONE);
            }
            return url;
        } catch (InterruptedException | XMPPException.XMPPErrorException | SmackException | IOException | RuntimeException e) {
            if (listener != null) {
                listener.onUploadProgress(UPLOAD_FAILED, UPLOAD_FAILED);
            }
            throw e;
        }
    }
}
