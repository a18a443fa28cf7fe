/*
 * Serializes an empty egm element with optional type and seq attributes; the nested Provider reads
 * both back when stanzas are parsed.
 */
package app.core;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * urn:xmpp:egm:0: an encrypted one-time message (OTP) from the server; type names the scheme
 * (E3) and sequence is the key material handed to OtpSecretHolder.
 */
public class OtpExtension implements ExtensionElement {

    public static final String ELEMENT = "egm";
    public static final String NAMESPACE = "urn:xmpp:egm:0";

    private final String type;
    private final String sequence;

    public OtpExtension(String type, String sequence) {
        this.type = type;
        this.sequence = sequence;
    }

    public String getType() {
        return type;
    }

    public String getSequence() {
        return sequence;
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
        xml.optAttribute("type", type);
        // The wire attribute is seq, not sequence, and either attribute is left out when its value
        // is null.
        xml.optAttribute("seq", sequence);
        xml.closeEmptyElement();
        return xml;
    }

    public static class Provider extends EmbeddedExtensionProvider<OtpExtension> {
        @Override
        public OtpExtension createReturnExtension(String currentElement, String currentNamespace,
                                                  Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // A missing attribute becomes null and nothing is checked here, so consumers must
            // handle a null type or sequence. Child elements are ignored.
            return new OtpExtension(attributeMap.get("type"), attributeMap.get("seq"));
        }
    }
}
