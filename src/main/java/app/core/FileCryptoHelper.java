/*
 * Wraps one FileEncryptor per source file. encryptFile should run first so that the uploaded path
 * and the key, MAC, CRC and IV all come from the same encryption run; any getter called earlier
 * runs it itself.
 */
package app.core;

/**
 * Encrypts an attachment before upload (FileEncryptor: AES-256-CBC, HMAC-SHA256 of the plain
 * file, CRC32 of the encrypted file) and hands out what the receiver needs to decrypt it.
 */
public class FileCryptoHelper {

    private final String sourcePath;
    private FileEncryptor encryptor;

    public FileCryptoHelper(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /** Writes the encrypted copy and returns its path; the source path when encryption failed. */
    public String encryptFile() {
        // Each call builds a fresh FileEncryptor and replaces the earlier one, so the getters
        // always report the latest run.
        encryptor = new FileEncryptor(sourcePath);
        String path = encryptor.getEncryptedFilePath();
        return path == null || path.isEmpty() ? sourcePath : path;
    }

    /**
     * Runs encryptFile the first time a getter needs results.
     */
    private FileEncryptor encryptor() {
        if (encryptor == null) {
            encryptFile();
        }
        return encryptor;
    }

    public String getFileName() {
        return encryptor().getFileName();
    }

    public String getContentType() {
        return encryptor().getMimeType();
    }

    public String getFileKey() {
        return encryptor().getEncryptionKey();
    }

    public String getHmacKey() {
        return encryptor().getMacKey();
    }

    public String getHmac() {
        return encryptor().getMacValue();
    }

    /** CRC32 of the encrypted file, as decimal text. */
    public String getFileHash() {
        return encryptor().getCrc32();
    }

    public String getInitialVector() {
        return encryptor().getIv();
    }
}
