/*
 * Gives certificate fingerprints value semantics across the CertData interface. The constructor
 * requires exactly 25 bytes and caches their Arrays.hashCode in hash, which both hashCode and
 * getVersion report. equals accepts any CertData: it first compares the other side's getVersion
 * with this hash, then unwraps that side's getSessionInfo into a byte array and compares it with
 * getBytes, so a match needs equal hashes and equal subclass-supplied bytes.
 */
package app.core;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A sequence of 25 bytes from a certificate, compared by content.
 */
public abstract class AbstractFingerprint extends CertDataStub {

    public AbstractFingerprint(byte[] certHash) {
        Preconditions.checkArgument(certHash.length == 25);
        this.hash = Arrays.hashCode(certHash);
    }

    @Override
    public boolean equals(Object that) {
        if (that == null || !(that instanceof CertData)) {
            return false;
        }
        try {
            CertData proxy = (CertData) that;
            // The cheap hash comparison rejects most mismatches before the wrapped bytes are
            // fetched.
            if (proxy.getVersion() != hashCode()) {
                return false;
            }
            IObjectWrapper certDataParcel = proxy.getSessionInfo();
            if (certDataParcel == null) {
                return false;
            }
            byte[] thatBytes = (byte[]) com.google.android.gms.dynamic.ObjectWrapper.unwrap(certDataParcel);
            return Arrays.equals(getBytes(), thatBytes);
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Returns the bytes wrapped as an {@link IObjectWrapper}.
     */
    @Override
    public final IObjectWrapper getSessionInfo() {
        return com.google.android.gms.dynamic.ObjectWrapper.wrap(getBytes());
    }

    /**
     * Returns {@link #hashCode()}.
     */
    @Override
    public final int getVersion() {
        return hashCode();
    }
    public abstract byte[] getBytes();
    public static byte[] latin1Bytes(String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is guaranteed to exist on any Java platform
            throw new AssertionError(e);
        }
    }
    public int hash;
}
