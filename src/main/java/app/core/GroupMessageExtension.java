/*
 * XMPP extension element that carries a group message's serial number, group session ID, data and
 * sender JID as attributes of one empty element. toXML writes it and the nested Provider rebuilds
 * it from the parsed attribute map, so the attribute names in the two places must stay in step.
 */
package app.core;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GroupMessageExtension implements ExtensionElement
{
    /**
     * Serial number of the Message
     */
    public final long _serialNumber;
    /**
     * Group Session ID
     */
    public final String _groupSessionId;
    /**
     * Stringified Group Key Info
     */
    public final String _data;

    /**
     * Jid of the sender device
     */
    public final String _senderJid;


    /**
     * Stores the values as given; null strings are allowed and are then left out of the XML.
     */
    public GroupMessageExtension(long serialNumber, String groupSessionId, String data, String senderJid) {
        _serialNumber = serialNumber;
        _groupSessionId = groupSessionId;
        _data = data;
        _senderJid = senderJid;
    }

    /**
     * Returns _data unchanged, the same value that is written as the d attribute.
     */
    public String getDomain() {
        return _data;
    }

    public String getSenderJid() {
        return _senderJid;
    }

    @Override
    public String getElementName()
    {
        // Element name and namespace form the pair under which a provider must be registered to
        // parse this element back.
        return "e2ee_g";
    }

    @Override
    public String getNamespace()
    {
        return "urn:xmpp:e2ee_g";
    }

    /**
     * Returns the group session ID, which is written as gsid.
     */
    public String getGroupId()
    {
        return _groupSessionId;
    }

    /**
     * Returns the serial number, which is written as sn.
     */
    public long getSequence()
    {
        return _serialNumber;
    }

    @Override
    public XmlStringBuilder toXML(XmlEnvironment xmlEnvironment)
    {
        // XmlStringBuilder(this) opens the element with the element name and namespace returned
        // above.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Attribute names must match those read in Provider: sn, gsid, d and sjid. The serial
        // number is always written, while null string fields are left out.
        xml.optAttribute("sn", String.valueOf(_serialNumber));
        xml.optAttribute("gsid", _groupSessionId);
        xml.optAttribute("d", _data);
        xml.optAttribute("sjid", _senderJid);
        // The element is self-closing and has no child content.
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Provides the mechanism to create a {@code GroupMessageExtension} from an XML document.
     */
    public static class Provider extends EmbeddedExtensionProvider<GroupMessageExtension>
    {

        /**
         * Called by the embedded provider base class with the element's attributes already
         * collected into a map.
         */
        @Override
        public GroupMessageExtension createReturnExtension(String currentElement, String currentNamespace,
                                                       Map<String, String> attributeMap,
                                                       List<? extends ExtensionElement> content)
        {
            // A missing or non-numeric sn throws NumberFormatException, while other missing
            // attributes become null. Child content is ignored.
            return new GroupMessageExtension(
                    Long.parseLong(attributeMap.get("sn")),
                    attributeMap.get("gsid"),
                    attributeMap.get("d"),
                    attributeMap.get("sjid")
            );
        }

    }
}
