package app.core;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface; both calls throw RemoteException when the remote side fails.
 */
public interface RemoteSessionService extends IInterface {
    CertificateData forwardTransact(CertificateData source, String name, int number, CertificateData extra) throws RemoteException;
    CertificateData replyTransact(CertificateData source, String name, int number, CertificateData extra) throws RemoteException;
}
