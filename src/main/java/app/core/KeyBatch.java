/*
 * Message keys are derived lazily. The first call to getMessageKeys, getKey or getSequence runs
 * derive once and caches the map, the end key and the end sequence. getCount, getBatchKey and
 * getBatchValue only return constructor values and never derive.
 */
package app.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;

/**
 * Message keys of a hash chain, as OtpSecretHolder walks it: message s + 1 is encrypted under the
 * key k reached at sequence s, and the next key is Base64(SHA-256(k + (s + 1))). A batch of count
 * steps from (key, sequence) holds, per skipped message sequence, the key that decrypts it
 * (getMessageKeys), and the key and sequence it ended on (for the message after them).
 * As a single batch (getBatchKey, getBatchValue) it is the key with the count as sequence.
 */
public class KeyBatch {

    private final String chainKey;
    private final long startSequence;
    private final long count;
    private HashMap<Long, String> messageKeys;
    private String key;
    private long sequence;

    /** A missing chain key can decrypt nothing: BadPaddingException, as a failed decryption. */
    public KeyBatch(String chainKey, long startSequence, long count) throws BadPaddingException {
        // Whitespace-only keys are rejected like null or empty ones.
        if (chainKey == null || chainKey.trim().isEmpty()) {
            throw new BadPaddingException("no chain key");
        }
        this.chainKey = chainKey;
        this.startSequence = startSequence;
        this.count = count;
    }

    /**
     * Worked example with start 5 and count 2. Sequence 6 maps to the chain key, and 7 maps to
     * Base64(SHA-256(chainKey + "6")). The end key is the hash of that key + "7", and the end
     * sequence is 7. A count of 0 or less leaves the map empty and ends on (chainKey,
     * startSequence).
     */
    private void derive() {
        // The map doubles as the done flag, so the chain is walked only once per instance.
        if (messageKeys != null) {
            return;
        }
        messageKeys = new HashMap<>();
        String current = chainKey;
        long seq = startSequence;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (long i = 0; i < count; i++) {
                seq++;
                // The key is stored before hashing: message seq uses the key the chain held before
                // this step.
                messageKeys.put(seq, current);
                // digest() resets the MessageDigest, so one instance serves every step.
                current = Base64.encodeToString(digest.digest((current + seq).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        key = current;
        sequence = seq;
    }

    public HashMap<Long, String> getMessageKeys() {
        derive();
        return messageKeys;
    }

    public long getCount() {
        return count;
    }

    public String getKey() {
        derive();
        return key;
    }

    public long getSequence() {
        derive();
        return sequence;
    }

    public long getBatchKey() {
        return count;
    }

    public String getBatchValue() {
        return chainKey;
    }
}
