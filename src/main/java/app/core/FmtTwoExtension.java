/*
 * XMPP extension element for Smack that carries a tid and an ssig string. The nested Provider
 * builds an instance from a parsed element's attributes. toXML writes it back as an empty element
 * with those attributes plus a fixed ver of v2.
 */
package app.core;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class FmtTwoExtension implements ExtensionElement {

    public static class Provider extends EmbeddedExtensionProvider<FmtTwoExtension> {
        public Provider() {
        }

        @Override
        public FmtTwoExtension createReturnExtension(String elementName, String namespace, Map<String, String> attributes, List<? extends ExtensionElement> content) {
            // An attribute missing from the element leaves the matching field null; ver and any
            // child content are not read.
            return new FmtTwoExtension(attributes.get("tid"), attributes.get("ssig"));
        }
    }



    public final String tid;
    public final String ssig;

    public FmtTwoExtension(String tid, String ssig) {
        this.tid = tid;
        this.ssig = ssig;
    }


    public String getTid() {
        return tid;
    }

    public String getSsig() {
        return ssig;
    }

    @Override
    public String getElementName() {
        return "fmtTwo";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:fmtTwo";
    }

    public String getVersion() {
        return "v2";
    }

    @Override
    public XmlStringBuilder toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("ver", getVersion());
        xml.optAttribute("tid", getTid());
        // optAttribute already skips null, so this check only adds the rule that an empty ssig is
        // left out rather than written as an empty attribute.
        if (getSsig() != null && !getSsig().isEmpty()) {
            xml.optAttribute("ssig", getSsig());
        }
        xml.closeEmptyElement();
        return xml;
    }

}
