/*
 * Derives OTP material in one of two ways, chosen by constructor. The first decrypts a value under
 * a sequence number one past the given timestamp and, on success, stores a Base64 SHA-256 digest
 * of the third argument followed by that sequence. The second runs an EC Diffie-Hellman agreement
 * between a PKCS#8 private key and an X.509 public key, then passes part of the shared secret, the
 * secret and the decoded salt to StringUtil.decryptAes. In both cases valid reports success and
 * decryptedValue holds the plaintext; exceptions are logged and leave valid false.
 */
package app.core;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

public class OtpSecretHolder {

    public String otpSecret;

    public long sequence;

    public long createdAt;

    /**
     * Stays false unless a constructor reaches its success path.
     */
    public boolean valid = false;

    public String decryptedValue;

    /**
     * The character set used to encode the value that is hashed.
     */
    public Charset charset = StandardCharsets.UTF_8;

    public OtpSecretHolder(String t,long createdAt,String g){

        // Example: createdAt 41 gives sequence 42, so "42" is the first argument to
        // decryptFromBase64 and also the suffix of the hashed text.
        setSequence(createdAt+1);
        String aas = String.valueOf(getSequence());

        try {

            String temp = StringUtil.decryptFromBase64(aas,g.trim(),t);
            // An empty decryption result marks the holder invalid and skips hashing, leaving
            // otpSecret null.
            if(temp.isEmpty()){
                setValid(false);
                return;
            }else{
                setDecryptedValue(temp);
            }
            // SHA-256 of the key followed by the sequence number
            String aaa= g+getSequence();
            byte[] a2a = aaa.getBytes(charset);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] otp = digest.digest(a2a);



            // NO_WRAP keeps the encoded digest on one line; the 32-byte SHA-256 output always
            // encodes to 44 characters.
            String s = Base64.encodeToString(otp, Base64.NO_WRAP);
            setOtpSecret(s);
            // On success createdAt is overwritten with the current time, so it no longer holds the
            // constructor argument.
            setCreatedAt(System.currentTimeMillis());
            setValid(true);
            return;
        } catch (Exception e) {
            setValid(false);
            AppLogger.logError("decryprion failed: " + e.getMessage(), e);
        }
    }

    public OtpSecretHolder(final String otpSalt,final String otpPublic,final String otpPrivat){

        try {

            // Each argument is read as standard Base64 without line breaks, decoded from its
            // default-charset bytes.
            byte[] b = Base64.decode(otpSalt.getBytes(), Base64.NO_WRAP);

            KeyFactory factory = KeyFactory.getInstance("EC");
            PrivateKey privateKey = null;
            byte[] g = Base64.decode(otpPrivat.getBytes(), Base64.NO_WRAP);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(g);
            try {
                privateKey = factory.generatePrivate(keySpec);
            } catch (InvalidKeySpecException e) {

                AppLogger.logError(e.getMessage(), e);
            }


            byte [] sdsa = Base64.decode(otpPublic.getBytes(), Base64.NO_WRAP);
            X509EncodedKeySpec ks = new X509EncodedKeySpec(sdsa);
            factory =  KeyFactory.getInstance("EC");
            PublicKey publicKey = null;
            try {
                publicKey = factory.generatePublic(ks);
            }catch(InvalidKeySpecException e){
                AppLogger.logError(e.getMessage(), e);
            }
            KeyAgreement keyAgree = KeyAgreement.getInstance("ECDH");
            try {
                keyAgree.init(privateKey);
                keyAgree.doPhase(publicKey, true);
            }catch(Exception e){
                AppLogger.logError("KeyAgreement.getInstance(\"ECDH\")",e);
            }
            // generateSecret throws if init or doPhase did not complete above, and the outer catch
            // then sets valid to false.
            final byte[] sharedKey = keyAgree.generateSecret();
            // Bytes 16 through 31 inclusive of the shared secret, i.e. 16 bytes, become the first
            // argument to decryptAes.
            byte[] aes = copyRange(sharedKey, 16, 31);
            String result = new String(StringUtil.decryptAes(aes,sharedKey, b), StandardCharsets.UTF_8);
            setDecryptedValue(result);
            setValid(true);
        }
        catch(Exception e){
            setValid(false);
            AppLogger.logError("OTP Decryption failed", e);
        }
    }

    /**
     * Unlike Arrays.copyOfRange, to is inclusive here; copyRange(x, 16, 31) returns 16 bytes,
     * padded with zeros if to runs past the array end.
     */
    public static byte[] copyRange(byte[] original, int from, int to) {
        return Arrays.copyOfRange(original, from, to + 1);
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public final void setDecryptedValue(String decryptedValue) {
        this.decryptedValue = decryptedValue;
    }

    public String getDecryptedValue() {
        return decryptedValue;
    }

    public final void setOtpSecret(String otpSecret) {
        this.otpSecret = otpSecret;
    }

    public long getSequence() {
        return sequence;
    }

    public final void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getOtpSecret() {
        return otpSecret;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setValid(boolean valid) { this.valid = valid;}

    public boolean isValid() { return valid;}
}
