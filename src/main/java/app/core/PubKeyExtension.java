/*
 * Represents a Smack XMPP extension element named e2ee_gs in the urn:xmpp:e2ee_gs namespace,
 * carrying a single optional typ attribute and no content. toXML writes it as an empty element and
 * leaves the attribute out when type is null. The nested provider builds an instance from a parsed
 * element's attribute map and ignores any child elements.
 */
package app.core;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class PubKeyExtension implements ExtensionElement {
    public final String type;

    public PubKeyExtension(String type) {
        this.type = type;

    }

    public String getType() {
        return type;
    }

    @Override
    public String getElementName() {
        return "e2ee_gs";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:e2ee_gs";
    }

    @Override
    public XmlStringBuilder toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("typ", type);

        xml.closeEmptyElement();
        return xml;
    }

    public static class E2eeGroupSharingProvider
            extends EmbeddedExtensionProvider<PubKeyExtension> {

        @Override
        public PubKeyExtension createReturnExtension(String currentElement, String currentNamespace,
                                                            Map<String, String> attributeMap,
                                                            List<? extends ExtensionElement> content) {
            // A missing typ attribute yields null from the map, which toXML then omits.
            return new PubKeyExtension(attributeMap.get("typ"));

        }


    };
}
