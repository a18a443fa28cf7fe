/*
 * Checks whether a file's content agrees with a claimed MIME type. It reads a leading block of
 * bytes, converts them to unsigned ints, and asks FileSignatures for zip, office, PDF, image and
 * media results, accepting the file when the MIME string contains any of them. Read and close
 * errors are logged rather than thrown, and isMatchingMimeType turns any exception into false.
 */
package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileTypeDetector {


    /**
     * Checks the file's leading bytes against the given MIME type.
     */
    public static boolean isMatchingMimeType(File file, String fileType) {
        try {
            int[] byteArray;
            byte[] fileHeader;
            // Office Open XML types read 6000 bytes, PDF reads the whole file and every other type
            // reads 261; a file shorter than the request leaves the tail of the array as zeros.
            if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equalsIgnoreCase(fileType)
                    || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equalsIgnoreCase(fileType)
                    || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equalsIgnoreCase(fileType)) {

                fileHeader = readFileHeader(file, 6000);
                byteArray = toUnsignedInts(fileHeader);
            } else {
                // A null fileType gets past the equalsIgnoreCase checks and throws here, and the
                // catch turns that into false.
                if (fileType.equals("application/pdf")) {
                    fileHeader = readFileHeader(file, (int) file.length());
                    byteArray = toUnsignedInts(fileHeader);
                } else {
                    fileHeader = readFileHeader(file, 261);
                    byteArray = toUnsignedInts(fileHeader);
                }
            }

            // The match holds when fileType contains the string returned by any of the five
            // signature helpers, which get the raw bytes, the unsigned copy or both.
            return fileType.contains(FileSignatures.zip(byteArray))
                    || fileType.contains(FileSignatures.office(fileHeader, byteArray)) || fileType.contains(FileSignatures.pdf(fileHeader, byteArray))
                    || fileType.contains(FileSignatures.image(byteArray))
                    || fileType.contains(FileSignatures.media(fileHeader, byteArray))
                    ? true : false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Allocates size bytes and fills them from the start of the file with a single read call. On
     * error it logs and still returns the array, with zeros wherever nothing was read, and the
     * stream is closed in every case.
     */
    public static byte[] readFileHeader(File f, int size) {
        byte[] header = new byte[size];
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(f);
            inputStream.read(header, 0, header.length);

        } catch (Exception ex) {
            AppLogger.log("Exception FileType.j", ex);
        } finally {
            closeQuietly(inputStream);
        }

        return header;
    }

    public static void closeQuietly(InputStream closeable) {
        if (closeable != null)
            try {
                closeable.close();
            } catch (IOException ex) {
                AppLogger.log("Resource closure failed: ", ex);
            }
    }

    /**
     * Masks each byte with 0xFF so values span 0 to 255; for example the byte -1 becomes 255
     * instead of staying negative.
     */
    public static int[] toUnsignedInts(byte[] bytes) {
        int[] unsignedInts = new int[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            unsignedInts[i] = bytes[i] & 0xFF;
        }
        return unsignedInts;
    }
}
