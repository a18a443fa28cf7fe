/*
 * Smack extension element that adds an empty request child in the urn:xmpp:read namespace to a
 * message.
 */
package app.core;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XmlEnvironment;

public class ReadReceipt2 implements ExtensionElement {

  public static String markRead(Message message) {
    // Throws before any change if the message has no stanza id, so the returned id always names a
    // message that carries the request.
    message.throwIfNoStanzaId();
    message.addExtension(new ReadReceipt2());
    return message.getStanzaId();
  }

  public ReadReceipt2() {
    super();
  }

  @Override
  public String getNamespace() {
    return "urn:xmpp:read";
  }

  @Override
  public String getElementName() {
    return "request";
  }

  @Override
  public String toXML(XmlEnvironment xmlEnvironment) {
    // Fixed XML that must stay in step with getNamespace and getElementName.
    return "<request xmlns='urn:xmpp:read'/>";
  }
}
