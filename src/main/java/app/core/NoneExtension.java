/*
 * An empty element with one optional attribute, v. The nested Provider rebuilds the extension from
 * that attribute when incoming stanzas are parsed.
 */
package app.core;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * urn:xmpp:e2ee_grr: marks a group-key reset reply; its value is the public key the reply was
 * encrypted for, or "n" on the encrypted copy.
 */
public class NoneExtension implements ExtensionElement {

    public static final String ELEMENT = "e2ee_grr";
    public static final String NAMESPACE = "urn:xmpp:e2ee_grr";

    private final String value;

    public NoneExtension(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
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
        // optAttribute writes v only when the value is non-null, so new NoneExtension(null)
        // serializes as <e2ee_grr xmlns='urn:xmpp:e2ee_grr'/>.
        xml.optAttribute("v", value);
        xml.closeEmptyElement();
        return xml;
    }

    public static class Provider extends EmbeddedExtensionProvider<NoneExtension> {
        @Override
        public NoneExtension createReturnExtension(String currentElement, String currentNamespace,
                                                   Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // A missing v attribute gives a null value, and any child content is ignored.
            return new NoneExtension(attributeMap.get("v"));
        }
    }
}
