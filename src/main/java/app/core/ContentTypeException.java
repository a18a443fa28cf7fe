package app.core;

import java.io.IOException;

/**
 * I/O exception that records a mime type and a URL.
 */
public class ContentTypeException extends IOException {
    public String mimeType;
    public String url;

    public ContentTypeException(String message, String mimeType, String url) {
        super(message);
        this.mimeType = mimeType;
        this.url = url;
    }

    @Override
    public String toString() {
        // Adds the mime type and URL to the standard exception text, so both appear in logs.
        return super.toString() + ". Mimetype=" + mimeType + ", URL=" + url;
    }
}
