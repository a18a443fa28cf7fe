/*
 * A call-entry row holder that binds like any message row, then writes the entry's stored text
 * into its content view.
 */
package app.core;

import android.view.View;

import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.RecyclerViewAdapter;

/** Holder of a call's entry in the chat: the row shows the entry's stored text. */
public class InfoCallHolder extends MessageViewHolder {

    public InfoCallHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(RecyclerViewAdapter adapter, ChatClass message) {
        super.bind(adapter, message);
        // This runs after super.bind, so this text is the last one set on the content view.
        getContentView().setText(message.getMessage());
    }
}
