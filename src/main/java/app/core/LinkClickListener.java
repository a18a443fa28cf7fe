/*
 * A single callback receiving the tapped view and the link's URLMetaData.
 */
package app.core;

import android.view.View;

import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.URLMetaData;

public interface LinkClickListener {
    void onLinkClick(View view, URLMetaData data);
}
