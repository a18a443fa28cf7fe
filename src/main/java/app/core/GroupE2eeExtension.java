/*
 * Carries three strings, label, url and key, as attributes of one childless XMPP element for
 * Smack. toXML writes them out and the nested provider rebuilds an instance from a parsed
 * element's attribute map, so both sides must use matching attribute names.
 */
package app.core;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GroupE2eeExtension implements ExtensionElement {
    public final String label;
    public final String url;
    public final String key;

    public GroupE2eeExtension(String label, String url, String key) {
        this.label = label;
        this.url = url;
        this.key = key;
    }

    public String getUrl() {
        return this.url;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public String getElementName() {
        return "";
    }

    @Override
    public String getNamespace() {
        return "";
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public XmlStringBuilder toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("", this.label);
        xml.optAttribute("", this.url);
        // optAttribute writes an attribute only for a non-null value, so a null field leaves its
        // attribute out, and the element is then closed as empty.
        xml.optAttribute("", this.key);
        xml.closeEmptyElement();
        return xml;
    }

    public static class ExtensionProvider extends EmbeddedExtensionProvider<GroupE2eeExtension> {
        @Override
        public GroupE2eeExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // Embedded child content is ignored; an attribute missing from the map comes back from
            // Map.get as null, so that field is null.
            return new GroupE2eeExtension(attributeMap.get(""), attributeMap.get(""), attributeMap.get(""));
        }
    }
}
