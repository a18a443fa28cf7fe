/*
 * Carries the header of an end-to-end encrypted XMPP message as one empty element with four
 * attributes: sequence, group id, encrypted key and public key. toXML writes them, and the nested
 * Provider reads them back through the String constructor, so the sequence travels as text.
 */
package app.core;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * urn:xmpp:ge2eehv1: the header of an end-to-end encrypted message: the sender's key sequence,
 * the session (group) id, the encrypted message key and the sender's public key.
 */
public class E2eeHeaderExtension implements ExtensionElement {

    public static final String ELEMENT = "e2eehv1";
    public static final String NAMESPACE = "urn:xmpp:ge2eehv1";

    private final long sequence;
    private final String groupId;
    private final String encryptedKey;
    private final String pubKey;

    public E2eeHeaderExtension(long sequence, String groupId, String encryptedKey, String pubKey) {
        this.sequence = sequence;
        this.groupId = groupId;
        this.encryptedKey = encryptedKey;
        this.pubKey = pubKey;
    }

    /**
     * A null or empty sequence gives 0. Other text is trimmed and parsed, so " 12" gives 12, while
     * "abc" or a string of only spaces throws NumberFormatException.
     */
    public E2eeHeaderExtension(String sequence, String groupId, String encryptedKey, String pubKey) {
        this(sequence == null || sequence.isEmpty() ? 0L : Long.parseLong(sequence.trim()), groupId, encryptedKey, pubKey);
    }

    public long getSequence() {
        return sequence;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getPubKey() {
        return pubKey;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // String.valueOf never gives null, so sn is always written, even as "0".
        xml.optAttribute("sn", String.valueOf(sequence));
        // optAttribute leaves out a null value, so a null field has no attribute here and parses
        // back as null.
        xml.optAttribute("gsid", groupId);
        xml.optAttribute("ek", encryptedKey);
        xml.optAttribute("pk", pubKey);
        xml.closeEmptyElement();
        return xml;
    }

    public static class Provider extends EmbeddedExtensionProvider<E2eeHeaderExtension> {
        @Override
        public E2eeHeaderExtension createReturnExtension(String currentElement, String currentNamespace,
                                                         Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // Only the attributes that toXML writes are read; any child content is ignored.
            return new E2eeHeaderExtension(attributeMap.get("sn"), attributeMap.get("gsid"),
                    attributeMap.get("ek"), attributeMap.get("pk"));
        }
    }
}
