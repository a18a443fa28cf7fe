/*
 * FreeMarker model for a DOM attribute that exposes its value as a string and reports its name in
 * local or namespace-prefixed form.
 */
package freemarker.ext.dom;

import freemarker.core.Environment;
import freemarker.template.Template;
import freemarker.template.TemplateScalarModel;

import org.w3c.dom.Attr;

/**
 * Wraps an XML <tt>Attribute</tt> node with an FTL interface.
 */
public class XmlAttributeNode extends freemarker.ext.dom.NodeModel implements TemplateScalarModel {
	public XmlAttributeNode(Attr attr) {
		super(attr);
	}

	@Override
	public String getAsString() {
		return ((Attr) node).getValue();
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public String getNodeName() {
		String localName = node.getLocalName();
		// Without a local name, as from a parser that is not namespace-aware, the full node name
		// is used.
		return (localName == null || localName.equals("")
				? node.getNodeName() : localName);
	}

	@Override
	public String getQualifiedName() {
		String uri = node.getNamespaceURI();
		if (uri == null || uri.equals("")) {
			return node.getNodeName();
		} else {
			// Needs a current Environment. The default namespace maps to
			// Template.DEFAULT_NAMESPACE_PREFIX, any other URI maps to its registered prefix, and
			// an unmapped URI makes the result null.
			Environment env = Environment.getCurrentEnvironment();
			String prefix = uri.equals(env.getDefaultNS())
					? Template.DEFAULT_NAMESPACE_PREFIX
					: env.getPrefixForNamespace(uri);
			if (prefix == null) {
				return null;
			}
			return prefix + ":" + node.getLocalName();
		}
	}
}
