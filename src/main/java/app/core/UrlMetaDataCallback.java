/*
 * Callback that receives either a URLMetaData result or an Exception.
 */
package app.core;

import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.URLMetaData;

public interface UrlMetaDataCallback {
    void onSuccess(URLMetaData meta);

    void onError(Exception e);
}
