/*
 * Defines an XMPP extension element that carries a timestamp, a session id, two identity keys, a
 * standard and a version, all as attributes of one empty element in its namespace. toXML writes
 * the attributes and Provider2 reads them back under the same attribute-name constants, so those
 * constants are the wire format shared by both directions. A timestamp of 1700 is written as
 * s="1700" and parsed back to 1700.
 */
package app.core;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GroupKeyExtension implements ExtensionElement {

    public static final String NAME_SPACE = "urn:xmpp:ge2eehv1_r";
    public static final String NAME = "e2eehv1_r";
    public static final String ATTRIBUTE_SID = "sID";
    public static final String ATTRIBUTE_STD = "std";
    public static final String ATTRIBUTE_VERSION = "ver";
    public static final String ATTRIBUTE_IDENTITY_KEY_A = "ika";
    public static final String ATTRIBUTE_IDENTITY_KEY_B = "ikb";
    public static final String ATTRIBUTE_TIMESTAMP = "s";

    public final String version;
    public final String standard;
    public final String identityKeyA;
    public final String sessionId;
    public final String identityKeyB;
    /**
     * The only field that cannot be null. toXML always writes it, and Provider2 requires it.
     */
    public final long timestamp;

    /**
     * Parameter order matches the order in which Provider2 passes the parsed attributes.
     */
    public GroupKeyExtension(long timestamp, String sessionId, String identityKeyA, String identityKeyB, String standard, String version) {
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.identityKeyA = identityKeyA;
        this.identityKeyB = identityKeyB;
        this.standard = standard;
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public String getStandard() {
        return standard;
    }

    @Override
    public String getElementName() {
        return NAME;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    public String getIdentityKeyA() {
        return identityKeyA;
    }

    @Override
    public XmlStringBuilder toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // String.valueOf never returns null, so the timestamp attribute is always written.
        xml.optAttribute(ATTRIBUTE_TIMESTAMP, String.valueOf(timestamp));
        // optAttribute writes nothing for a null value, so any null string field simply disappears
        // from the element.
        xml.optAttribute(ATTRIBUTE_SID, sessionId);
        xml.optAttribute(ATTRIBUTE_IDENTITY_KEY_A, identityKeyA);
        xml.optAttribute(ATTRIBUTE_IDENTITY_KEY_B, identityKeyB);
        xml.optAttribute(ATTRIBUTE_STD, standard);
        // Reads through getVersion rather than the field directly, so an override of getVersion
        // changes what is sent.
        xml.optAttribute(ATTRIBUTE_VERSION, getVersion());
        // The element has no children, so it is written self-closing.
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Parses the element back into a GroupKeyExtension from its attribute map. Child elements
     * passed in content are ignored.
     */
    public static class Provider2 extends EmbeddedExtensionProvider<GroupKeyExtension> {
        @Override
        public GroupKeyExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            // Long.parseLong throws NumberFormatException when the "s" attribute is missing or is
            // not a decimal number. The other missing attributes just become null fields, which
            // toXML then leaves out again.
            return new GroupKeyExtension(
                    Long.parseLong(attributeMap.get(ATTRIBUTE_TIMESTAMP)),
                    attributeMap.get(ATTRIBUTE_SID),
                    attributeMap.get(ATTRIBUTE_IDENTITY_KEY_A),
                    attributeMap.get(ATTRIBUTE_IDENTITY_KEY_B),
                    attributeMap.get(ATTRIBUTE_STD),
                    attributeMap.get(ATTRIBUTE_VERSION));
        }
    }
}
