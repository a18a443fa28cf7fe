/*
 * Builds an encryption session from a Base64 PKCS#8 EC private key and another party's Base64
 * X.509 EC public key. The constructor runs ECDH between them and, depending on two flags, either
 * derives only a token from that secret or forms a session key, a random five-character short code
 * and a token from EncryptedPayload keyed with it. A fresh KeyPairHolder key pair supplies the
 * public key kept as key material and, in one branch, a second ECDH secret. All state lives in
 * public fields filled through setters and read through getters, several of which return the same
 * field under different names.
 */
package app.core;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

public class E2eeSession {

	public long startTime;
	public String sessionKey;
	public String token;
	public String shortCode;
	public String payload;
	public String prefix;
	public String label;
	public char separator;
	public long duration;
	public long timestamp;
	public int resultCode;
	public String keyMaterial;

    public long getStartTime() {
		return startTime;
	}

	public String getSessionKey() {
		// Returns the token field; the value stored by setSessionKey is read through getSharedKey
		// and getRootKey.
		return token;
	}

	public String getShortCode() {
		return shortCode;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * BigInteger.toByteArray gives the shortest big-endian two's-complement form, e.g. 255 becomes
	 * {0x00, 0xFF} and 256 becomes {0x01, 0x00}.
	 */
	public byte[] encodeInt(int toBeEncoded){
		BigInteger bInt = BigInteger.valueOf(toBeEncoded);
		return bInt.toByteArray();
	}

	public int getResultCode() {
		return resultCode;
	}

	public long getDuration() {
		return duration;
	}

	public String getPrefix() {
		return prefix;
	}

	public char getSeparator() {
		return separator;
	}

	public String getPayload() {
		return payload;
	}

	public String getKeyMaterial() {
		return keyMaterial;
	}

	/**
	 * Both key strings must be non-null, and generatorFlag and e2eRefIsPassword are unboxed, so
	 * null flags throw NullPointerException.
	 */
	public E2eeSession(String privateKey, String otherPartyPublicKeyString, long duration,
					   String refToBeEncrypted, String payload, String prefix, String label,
					   char separator, Boolean generatorFlag, Boolean e2eRefIsPassword)
			throws NoSuchAlgorithmException {
		// A new key pair is made for each session, and its public key becomes keyMaterial.
		KeyPairHolder keyPairHolder = new KeyPairHolder();
		discardKey(keyPairHolder.getPrivateKeyString());
		setKeyMaterial(keyPairHolder.getPublicKeyString());
		String hashToContinue;

		KeyFactory kf = KeyFactory.getInstance("EC");
		PrivateKey pk = null;
		byte[] decoded = Base64.decode( privateKey.getBytes() , Base64.NO_WRAP );
		try {
			pk = kf.generatePrivate( new PKCS8EncodedKeySpec(decoded) );
		} catch (InvalidKeySpecException e) {
			// A bad private key is only logged and leaves pk null; the later init then fails and
			// is logged too, and generateSecret throws IllegalStateException on the uninitialized
			// agreement.
			AppLogger.error(e.getMessage(), e);
		}
		byte[] userTopyECPublicKey = Base64.decode(otherPartyPublicKeyString.getBytes(), Base64.NO_WRAP);
		X509EncodedKeySpec userTopyECPublicKeySpec = new X509EncodedKeySpec(userTopyECPublicKey);
		KeyFactory userTopyECPublicKeyFactory = null;

		userTopyECPublicKeyFactory = KeyFactory.getInstance("EC");


		PublicKey destPubKey = null;
        try {
            destPubKey=userTopyECPublicKeyFactory.generatePublic(userTopyECPublicKeySpec);
        } catch (InvalidKeySpecException e) {
            AppLogger.error(e.getMessage(),e);
        }

		KeyAgreement userTouserTopyPhaseKeyAgreement = KeyAgreement.getInstance("ECDH");
		try {
			userTouserTopyPhaseKeyAgreement.init(pk);
			userTouserTopyPhaseKeyAgreement.doPhase(destPubKey, true);
		} catch (Exception e) {
			AppLogger.error("KeyAgreement.getInstance(\"ECDH\")",e);
		}

		// The secret's length depends on the curve, e.g. 32 bytes for P-256.
		byte[] userTouserTopyPhaseSecret = userTouserTopyPhaseKeyAgreement.generateSecret();

		// When this flag is true, only the token is set; the session key, short code, times and
		// other fields stay null or zero, since everything below sits in the else branch.
		if(e2eRefIsPassword){
			EncryptedPayload token = new EncryptedPayload(refToBeEncrypted,userTouserTopyPhaseSecret, KeyPairHolder.generateDigestKey(32));
			discardValue(token.getEncodedValue());
			setToken(token.getToken());
		}
		else{
		// With generatorFlag false, a second ECDH between the new key pair's private key and the
		// same peer public key is appended to the first secret.
		if(!generatorFlag){
			KeyFactory kfMQ = KeyFactory.getInstance("EC");

			PrivateKey senderPrivateKey = null;
			byte[] privKeyInBytes = Base64.decode(keyPairHolder.getPrivateKeyString().getBytes(), Base64.NO_WRAP);
			try {
				senderPrivateKey = kfMQ.generatePrivate(new PKCS8EncodedKeySpec(privKeyInBytes));
			} catch (InvalidKeySpecException e) {
				AppLogger.error(e.getMessage(),e);
			}

			byte[] recipientDestPubKeyInBytes = Base64.decode(otherPartyPublicKeyString.getBytes(),Base64.NO_WRAP);
			X509EncodedKeySpec x509 = new X509EncodedKeySpec(recipientDestPubKeyInBytes);

			// The parsed key is not used; the agreement below reuses the first public key
			KeyFactory destKeyFactory = KeyFactory.getInstance("EC");
			try {
				destKeyFactory.generatePublic(x509);
			} catch (InvalidKeySpecException e) {
				AppLogger.error(e.getMessage(),e);
			}

			KeyAgreement currentUserToUserPhaseKeyAgreement = KeyAgreement.getInstance("ECDH");
			try {
				currentUserToUserPhaseKeyAgreement.init(senderPrivateKey);
				currentUserToUserPhaseKeyAgreement.doPhase(destPubKey, true);
			} catch (Exception e) {
				AppLogger.error("KeyAgreement.getInstance ECDH Two",e);
			}

			byte[] userToCurrentUserPhaseSecret = currentUserToUserPhaseKeyAgreement.generateSecret();

			// The first secret comes first and the second follows, e.g. two 32-byte secrets give
			// 64 bytes and an 88-character Base64 key, while the single-secret branch gives 44
			// characters.
			byte[] sk = new byte[userTouserTopyPhaseSecret.length+userToCurrentUserPhaseSecret.length];
			System.arraycopy(userTouserTopyPhaseSecret, 0, sk, 0, userTouserTopyPhaseSecret.length);
			System.arraycopy(userToCurrentUserPhaseSecret, 0, sk, userTouserTopyPhaseSecret.length, userToCurrentUserPhaseSecret.length);

			hashToContinue = Base64.encodeToString(sk,Base64.NO_WRAP);
		}
		else{
			hashToContinue = Base64.encodeToString(userTouserTopyPhaseSecret,Base64.NO_WRAP);
		}


		// This must precede the EncryptedPayload call, which reads the value through getSharedKey;
		// setSessionKey later replaces it with the token's key.
		setSessionKey(hashToContinue);

		/** Create short code
		 */
		SecureRandom r = new SecureRandom();
		// Uniform in 0 to 9,999,999.
		int paymentCodeInt = r.nextInt(10000000);

		byte[] messageDigest = null;
		MessageDigest digest=MessageDigest.getInstance("SHA-256");
		messageDigest = digest.digest(encodeInt(paymentCodeInt));
		String b64Digest = Base64.encodeToString(messageDigest,Base64.NO_WRAP) ;
		// SHA-256 yields 32 bytes, which always encode to 44 Base64 characters, so this keeps the
		// first five, and they may include '+' or '/'.
		String shortCode= b64Digest.substring(0, Math.min(b64Digest.length(), 5)); //Make a 5 character code
		setShortCode(shortCode);

		/** Create the token
		 */
		try {
			EncryptedPayload token = new EncryptedPayload(refToBeEncrypted,duration,getSharedKey(),"");
			// The start time comes from the token, not from the local clock used for timestamp
			// below.
			setStartTime(token.getTime());
			setDuration(token.getTime());
			setSessionKey(token.getKey());
			setToken(token.getToken());

			long timestamp = System.currentTimeMillis();
			setPayload(payload);
			setPrefix(prefix);
			setLabel(label);
			setSeparator(separator);
			setTimestamp(timestamp);
			setResultCode(0);
		} catch (Exception e) {
			AppLogger.error(e.getMessage(),e);
			// A failure while building the token aborts construction with IllegalStateException
			// instead of returning.
			throw new IllegalStateException(e);
		}
		}
	}

	public final void setKeyMaterial(String publicKeyString) {
		this.keyMaterial=publicKeyString;
	}

	public final void setToken(String token) {
		this.token=token;
	}

	public String getToken() {
		return token;
	}

	public void discardValue(String sessionKey){

	}

	public final void discardKey(String keyMaterialString){

	}

    public final void setResultCode(int resultCode) {
		this.resultCode=resultCode;
	}

	public final void setTimestamp(long timestampEposedge) {
		this.timestamp=timestampEposedge;
	}

	public final void setPrefix(String prefix) {
		this.prefix=prefix;
	}

	public void setDuration(long duration) {
		this.duration=duration;
	}

	public final void setSeparator(char separatorChar) {
		this.separator=separatorChar;
	}

	public final void setSessionKey(String sessionKey) {
		this.sessionKey=sessionKey;
	}

	public String getSharedKey() {
		return sessionKey;
	}

	/**
	 * A random UUID assigned before the constructor body runs; getRecipientId returns it too.
	 */
	public final String sessionId = java.util.UUID.randomUUID().toString();

	public String getSessionId() {
		return sessionId;
	}

	public String getRecipientId() {
		return sessionId;
	}

	public long getSequence() {
		// E.g. a duration of 5 gives 6, and getSenderId then returns "6".
		return duration + 1;
	}

	public String getSenderId() {
		return String.valueOf(getSequence());
	}

	/**
	 * Alias of token; getDeviceId, getJid and getVhost likewise return payload, prefix and label.
	 */
	public String getEncryptedBody() {
		return token;
	}

	public String getRootKey() {
		return sessionKey;
	}

	public String getDeviceId() {
		return payload;
	}

	public String getJid() {
		return prefix;
	}

	public String getVhost() {
		return label;
	}

	public String getChannelType() {
		// One-character string of the separator, e.g. ':' becomes ":".
		return String.valueOf(separator);
	}

	public long getIsCurrent() {
		return 1;
	}

	public long getTimeStamp() {
		return timestamp;
	}

	public void setLabel(String label) {
		this.label=label;
	}

	public final void setPayload(String payload) {
		this.payload=payload;
	}

	public final void setShortCode(String shortCode) {
		this.shortCode=shortCode;
	}

	public final void setStartTime(long startTime) {
		this.startTime=startTime;
	}


}
