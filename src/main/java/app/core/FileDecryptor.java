/*
 * Decrypts an encrypted file and runs three checks, all inside the constructor. It compares a
 * CRC32 of the encrypted bytes with the stored hash, an HMAC-SHA256 of the decrypted bytes with
 * the stored MAC, and the decrypted content with the MIME type implied by the output file's
 * extension. Key, IV, hash and MAC strings come from the transfer object through setters into
 * public fields. Each result goes to an overridable hook that does nothing here, so only a
 * subclass sees it, and the hooks run before that subclass's own field initializers. Any exception
 * is logged and swallowed, which leaves the later hooks uncalled.
 */
package app.core;

import android.util.Base64;

import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileDecryptor {
    /**
     * Filled at the start of the constructor: key, hmacKey and iv hold Base64 text, hash holds a
     * decimal CRC32 value and hmac holds the Base64 MAC that is expected.
     */
    public String key = "";
    public String hmac = "";
    public String hmacKey = "";
    public String hash = "";
    public String iv = "";

    public FileDecryptor(String encryptedFilePath, String decryptedFilePath, GIMXMPPFileTransferObject transferObject) {
        FileInputStream encryptedFileInputStream = null;
        FileInputStream decryptedFileInputStream = null;
        CipherInputStream cipherInputStream = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            // These two calls only feed hooks; their values are not used anywhere else in this
            // class.
            onInputPath(transferObject.getFileName_E2EE());
            onContentType(transferObject.getFileActContentType());
            setKey(transferObject.getFileKey());
            setHmac(transferObject.getFileHMAC());
            setHmacKey(transferObject.getFileHMACKey());
            setHash(transferObject.getFileHash());
            setIv(transferObject.getInitialVec());

            // The encrypted file is opened twice: this stream feeds the cipher, and the one below
            // is read for the CRC32, so the checksum pass does not use up the cipher's input.
            encryptedFileInputStream = new FileInputStream(encryptedFilePath);
            fileOutputStream = new FileOutputStream(decryptedFilePath);

            CRC32 crc32 = new CRC32();
            fileInputStream = new FileInputStream(encryptedFilePath);
            // The buffer is sized to the whole file, and each pass of the loop feeds the full
            // buffer to the CRC.
            byte[] bytes = new byte[(int) new File(encryptedFilePath).length()];
            while (fileInputStream.read(bytes) > 0) {
                crc32.update(bytes);
            }

            // hash must parse as a decimal long; otherwise NumberFormatException jumps to the
            // catch, and decryption and every later check are skipped.
            setEncryptValid(crc32.getValue() == Long.parseLong(getHash()));

            byte[] iv = Base64.decode(getIv(), Base64.NO_WRAP);
            // The decoded key is used as an AES key, so cipher init accepts it only at 16, 24 or
            // 32 bytes.
            byte[] key = Base64.decode(getKey(), Base64.NO_WRAP);
            byte[] hmacKey = Base64.decode(getHmacKey(), Base64.NO_WRAP);

            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

            // The transformation name is stored as Base64 and decoded at run time before the
            // cipher lookup.
            Cipher c = Cipher.getInstance(CryptoUtils.decodeBase64ToUtf8("QUVTL0NCQy9QS0NTNVBhZGRpbmc="));
            c.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            // CipherInputStream decrypts as it is read; each 1024-byte read is written straight to
            // the output file until read returns -1.
            cipherInputStream = new CipherInputStream(encryptedFileInputStream, c);
            int read;
            byte[] data = new byte[1024];
            while ((read = cipherInputStream.read(data)) != -1) {
                fileOutputStream.write(data, 0, read);
            }
            fileOutputStream.flush();

            onOutputPath(decryptedFilePath);
            decryptedFileInputStream = new FileInputStream(decryptedFilePath);
            // The MAC covers the decrypted plaintext, not the ciphertext, and uses the separately
            // supplied hmacKey.
            SecretKeySpec signingKey = new SecretKeySpec(hmacKey, "HmacSHA256");
            Mac SHA256 = Mac.getInstance("HmacSHA256");
            SHA256.init(signingKey);

            byte[] bytes1 = new byte[(int) new File(decryptedFilePath).length()];
            while (decryptedFileInputStream.read(bytes1) > 0) {
                SHA256.update(bytes1);
            }

            // The MAC is Base64-encoded without line breaks so it can be compared as text with the
            // stored hmac string.
            String str = Base64.encodeToString(SHA256.doFinal(), Base64.NO_WRAP);
            setHmacValid(str.equals(getHmac()));

            // The expected MIME type comes from the output path's extension, and FileTypeDetector
            // checks the decrypted file against it.
            String mimeType = MediaTypes2.getMimeTypeFromExtension(MessageTypeHelper.getFileExtension(decryptedFilePath, true));
            boolean result = FileTypeDetector.isMatchingMimeType(new File(decryptedFilePath), mimeType);
            setDecryptValid(result);
            AppLogger.log("E2EE:- File decrypt Content type check: " + result, null);
        } catch (Exception e) {
            AppLogger.log("E2EE:- File decrypt Error: " + e.getLocalizedMessage(), e);
        } finally {
            // Each stream is closed on its own through a helper that logs close failures, so one
            // failed close does not stop the others.
            if (encryptedFileInputStream != null) {
                closeFileStream(encryptedFileInputStream);
            }
            if (decryptedFileInputStream != null) {
                closeFileStream(decryptedFileInputStream);
            }
            if (cipherInputStream != null) {
                closeCipherStream(cipherInputStream);
            }
            if (fileInputStream != null) {
                closeFileStream(fileInputStream);
            }
            if (fileOutputStream != null) {
                closeOutputStream(fileOutputStream);
            }
        }

    }

    /**
     * The close helpers accept null and log IOException instead of throwing, so they are safe to
     * call from finally blocks.
     */
    public static void closeFileStream(FileInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                AppLogger.log("Resource closure failed: ", e);
            }
        }
    }

    public static void closeOutputStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                AppLogger.log("Resource closure failed: ", e);
            }
        }
    }

    public static void closeCipherStream(CipherInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                AppLogger.log("Resource closure failed: ", e);
            }
        }
    }

    /**
     * The hooks do nothing here; on success the constructor calls them in the order onInputPath,
     * onContentType, setEncryptValid, onOutputPath, setHmacValid, setDecryptValid.
     */
    public void onInputPath(String filePath) {
    }

    public void onContentType(String contentType) {

    }

    public void setEncryptValid(boolean isValid) {
    }

    public void setDecryptValid(boolean isValid) {
    }

    public void onOutputPath(String filePath) {
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getIv() {
        return iv;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getHmac() {
        return hmac;
    }

    /**
     * Stores into hmac, the expected MAC that is compared after decryption.
     */
    public void setHmac(String hmacKey) {
        this.hmac = hmacKey;
    }

    public String getHmacKey() {
        return hmacKey;
    }

    public void setHmacKey(String hmacKey) {
        this.hmacKey = hmacKey;
    }

    public void setHmacValid(boolean isValid) {
    }
}
