/*
 * Encrypts one file with AES in the constructor, writing the ciphertext to a temporary .enc file,
 * and exposes what a receiver needs as strings. The constructor gets a 32-byte key and a 16-byte
 * IV from KeyPairHolder. It streams the plaintext through the cipher while feeding the same bytes
 * to an HMAC-SHA256 under a separate 32-byte key, then reads the encrypted file back for a CRC32.
 * Results go through the setters near the end. An exception anywhere is logged and swallowed, so
 * fields not yet set stay empty strings.
 */
package app.core;

import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileEncryptor {
    /**
     * Public result fields, all empty strings until the constructor fills them; keys, IV and MAC
     * are unwrapped Base64, and crc32 is a decimal number.
     */
    public String encryptionKey ;
    public String fileName;
    public String mimeType ;
    public String macValue ;
    public String MacKey ;
    public String crc32 ;
    public String encryptedFilePath;
    public String iv ;

    /**
     * All work happens here, so a failed run shows only as empty fields, for example an empty
     * encryptedFilePath.
     */
    public FileEncryptor(String filePath) {
        encryptionKey = "";
        fileName = "";
        mimeType = "";
        macValue = "";
        MacKey = "";
        crc32 = "";
        encryptedFilePath = "";
        String encryptedFilePathInternal = "";
        iv = "";
        FileInputStream fis = null;
        FileOutputStream fos = null;
        CipherOutputStream cos = null;
        FileInputStream encryptedFileInputStream = null;
        Mac mac = null;
        byte[] secretKey = null;
        byte[] ivBytes = null;
        try {
            fis = new FileInputStream(filePath);
            // File.createTempFile creates file_<generated>.enc in the default temp directory;
            // nothing here deletes it, so whoever uses encryptedFilePath owns its cleanup.
            File encryptedFile = File.createTempFile("file_", ".enc");
            // Create a FileOutputStream to write the encrypted data to the temporary file
            fos = new FileOutputStream(encryptedFile);
            // Generate the encryption key and initialization vector (IV)
            secretKey = KeyPairHolder.generateDigestKey(32); // 32 bytes
            ivBytes = KeyPairHolder.generateDigestKey(16); // 16 bytes
            // This local IvParameterSpec shadows the iv field; the field is written only by setIv
            // at the end.
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");

            byte[] macKey = new byte[0];

            // The cipher transformation name is decoded from Base64 at runtime; the key spec above
            // fixes the algorithm as AES.
            String cipherTransformation = CryptoUtils.decodeBase64ToUtf8("QUVTL0NCQy9QS0NTNVBhZGRpbmc=");
            // Initialize the cipher for encryption
            Cipher cipher = Cipher.getInstance(cipherTransformation);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
            try {
                // Initialize the CipherOutputStream
                cos = new CipherOutputStream(fos, cipher);
                // The HMAC gets its own key, distinct from the AES key, and both are exported.
                macKey = KeyPairHolder.generateDigestKey(32); // 256 bits
                javax.crypto.spec.SecretKeySpec hmacSecretKey = new javax.crypto.spec.SecretKeySpec(macKey, "HmacSHA256");

                mac = Mac.getInstance("HmacSHA256");
                mac.init(hmacSecretKey);

                File file = new File(filePath);
                int fileSize = (int) file.length();
                // At least one byte, so that reading an empty file reaches the end of the stream
                byte[] buffer = new byte[Math.max(fileSize, 1)];
                // Read from the input file and write the encrypted data to the CipherOutputStream
                int bytesRead;
                // Each chunk goes to both the MAC and the cipher stream, so the HMAC covers the
                // plaintext rather than the ciphertext.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    mac.update(buffer);
                    cos.write(buffer, 0, bytesRead);
                }
            }catch (Exception e){
                AppLogger.error("Excep FileE222: "+e.getMessage(),e);
                // Rethrown after logging, so the outer catch also sees it and the CRC pass and
                // setters are skipped.
                throw e;
            }

            finally {
                // Closing cos runs the cipher's final step and writes the padded last block into
                // fos. This must happen before the CRC pass reads the file back, or the checksum
                // would miss the tail. fos is closed separately in case cos was never created.
                closeQuietly(fis);
                closeQuietly(cos);
                closeQuietly(fos);
            }
            // doFinal returns the 32-byte HMAC-SHA256 tag over all plaintext fed in.
            byte[] fileVerificationKey = mac.doFinal();

            CRC32 crc32 = new CRC32();
            encryptedFileInputStream = new FileInputStream(encryptedFile);

            File file = new File(encryptedFile.toString());
            int fileSize = (int) file.length();
            byte[] buffer = new byte[fileSize];
            int bytesRead;
            // The CRC covers the ciphertext. getValue yields an unsigned value from 0 to
            // 4294967295, which is stored as its decimal string.
            while ((bytesRead = encryptedFileInputStream.read(buffer)) != -1) {
                crc32.update(buffer);
            }
            setCrc32(String.valueOf(crc32.getValue()));
            setMacValue(Base64.encodeToString(fileVerificationKey, Base64.NO_WRAP));
            setMacKey(Base64.encodeToString(macKey, Base64.NO_WRAP));
            // Save the path of the encrypted file
             encryptedFilePathInternal = encryptedFile.toString();
             setEncryptedFilePath(encryptedFilePathInternal);
             setEncryptionKey(Base64.encodeToString(secretKey, Base64.NO_WRAP));
             setIv(Base64.encodeToString(ivBytes, Base64.NO_WRAP));
            File selectedFile = new File(filePath);

            final  String mimeTypeText = guessMimeType(selectedFile);
            final  String fileName = selectedFile.getName();

            setMimeType(mimeTypeText);
            setFileName(fileName);

        } catch (Exception e) {
            // Handle encryption failure
            AppLogger.error("E2EE:- File encrypt error: "+e.getLocalizedMessage(),e);

        }finally {
            // Only the CRC reader is open here; the inner finally already closed the other
            // streams.
            if(encryptedFileInputStream!=null)
                closeQuietly(encryptedFileInputStream);
        }
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setCrc32(String crc32) {
        this.crc32 = crc32;
    }

    public String getCrc32() {
        return crc32;
    }

    public String getFileName() {
        return fileName;
    }

    public void setEncryptedFilePath(String encryptedFilePath) {
        this.encryptedFilePath = encryptedFilePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getIv() {
        return iv;
    }

    public String getEncryptedFilePath() {
        return encryptedFilePath;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMacValue() {
        return macValue;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setMacValue(String macValue) {
        this.macValue = macValue;
    }

    public String getMacKey() {
        return MacKey;
    }

    public void setMacKey(String macKey) {
        MacKey = macKey;
    }

    /**
     * Tries MimeTypeMap first, then the text after the last dot, and looks up the lower-cased
     * extension in MediaTypes2. For example, PDF is looked up as pdf.
     */
    public final String guessMimeType(File file) {
        final String path = file.toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);

        // Fallback when MimeTypeMap finds no extension. If the path has no dot, an empty extension
        // stays empty and a null one stays null, which leads to the default below.
        if((extension==null||extension.isEmpty()))
        {
            int dotIndex = path.lastIndexOf(".");
            if (dotIndex != -1) {
                extension = path.substring(dotIndex + 1);
            }
        }

        final String mimeType = extension != null ? MediaTypes2.getMimeTypeFromExtension(extension.toLowerCase()) : null;

        // A null lookup becomes the generic binary type, so this method never returns null.
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    /**
     * Each overload logs an IOException instead of throwing, so finally-block cleanup cannot
     * replace an exception already in flight; null is ignored.
     */
    public static void closeQuietly(FileInputStream o) {
        if (o != null) {
            try {
                o.close();
            } catch (IOException e) {
                AppLogger.error("Resource closure failed: ",e);
            }
        }
    }
    public static void closeQuietly(OutputStream o) {
        if (o != null) {
            try {
                o.close();
            } catch (IOException e) {
                AppLogger.error("Resource closure failed: ",e);
            }
        }
    }
    public static void closeQuietly(CipherOutputStream o) {
        if (o != null) {
            try {
                o.close();
            } catch (IOException e) {
                AppLogger.error("Resource closure failed: ",e);
            }
        }
    }


}
