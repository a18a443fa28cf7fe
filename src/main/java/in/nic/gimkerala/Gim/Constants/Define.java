/*
 * Constants shared by the chat's sharing code: the kinds of item a user can share and two MIME
 * type lists for pickers. MIME_TYPES is the document list, and SUPPORTED_MIME_TYPES repeats it in
 * the same order, then adds wildcard image, video and audio types.
 */
package in.nic.gimkerala.Gim.Constants;

/**
 * What the chat screen can share, and the document MIME types its pickers offer.
 */
public final class Define {

    /**
     * Each value names one share source offered by the chat. The enum carries no data beyond its
     * constant names.
     */
    public enum SHARETYPE {
        CAM, DOC, IMAGE, CONTACT
    }

    /** Documents that can be sent: PDF, office files, text, archives, vCards. */
    public static final String[] MIME_TYPES = {
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.oasis.opendocument.text",
            "application/vnd.oasis.opendocument.spreadsheet",
            "text/plain",
            "text/csv",
            "text/x-vcard",
            "text/vcard",
            "application/zip"
    };

    /** Everything the document picker of the chat accepts: the documents plus media. */
    public static final String[] SUPPORTED_MIME_TYPES = {
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.oasis.opendocument.text",
            "application/vnd.oasis.opendocument.spreadsheet",
            "text/plain",
            "text/csv",
            "text/x-vcard",
            "text/vcard",
            "application/zip",
            "image/*",
            "video/*",
            "audio/*"
    };

    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private Define() {
    }
}
