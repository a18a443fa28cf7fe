/*
 * Writes and reads a single empty gsv2 element whose only attribute, ver, gives the version;
 * Provider maps that attribute straight back through the one-argument constructor.
 */
package app.core;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * urn:xmpp:gsv2: marks a group message whose body is a version-2 group key setup.
 */
public class GroupSetupV2Extension implements ExtensionElement {

    /**
     * The element name and namespace form the pair under which Provider must be registered to
     * parse this element.
     */
    public static final String ELEMENT = "gsv2";
    public static final String NAMESPACE = "urn:xmpp:gsv2";

    private final String version;

    public GroupSetupV2Extension() {
        // The no-argument form sends "v2".
        this("v2");
    }

    public GroupSetupV2Extension(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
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
        // A null version leaves the attribute out entirely.
        xml.optAttribute("ver", version);
        xml.closeEmptyElement();
        return xml;
    }

    public static class Provider extends EmbeddedExtensionProvider<GroupSetupV2Extension> {
        @Override
        public GroupSetupV2Extension createReturnExtension(String currentElement, String currentNamespace,
                                                           Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // An element without ver parses to a null version, not the "v2" default.
            return new GroupSetupV2Extension(attributeMap.get("ver"));
        }
    }
}
