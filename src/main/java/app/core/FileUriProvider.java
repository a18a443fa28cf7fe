/*
 * Represents a document backed by a local File under a parent BaseDocument, and gives its Uri as a
 * file-scheme Uri built from that file.
 */
package app.core;

import android.net.Uri;

import java.io.File;

public class FileUriProvider extends BaseDocument {
    public File file;

    public FileUriProvider(BaseDocument parent, File file) {
        super(parent);
        this.file = file;
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(this.file);
    }
}
