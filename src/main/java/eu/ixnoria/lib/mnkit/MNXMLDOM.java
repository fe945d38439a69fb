/*
 * Parses an XML string with the platform DOM parser and copies the tree into MNXMLNode objects,
 * recursing from the root through element children only.
 */
package eu.ixnoria.lib.mnkit;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MNXMLDOM {

	/** Parses an XML document and gives its root element, or null when it does not parse. */
	public static MNXMLNode loadFromString(String string) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(string))).getDocumentElement();
			return node(root);
		}
		catch (Exception e) {
			// Any exception, from a null string to malformed markup, gives null.
			return null;
		}
	}

	private static MNXMLNode node(Element element) {
		MNXMLNode node = new MNXMLNode();
		node.name = element.getTagName();
		// getTextContent joins the text of all descendants, so a parent's text also holds its
		// children's text.
		node.text = element.getTextContent();
		NamedNodeMap atts = element.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			Attr att = (Attr) atts.item(i);
			node.attributes.put(att.getName(), att.getValue());
		}
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			// Text, comment and other non-element children are skipped here.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				node.children.addObject(node((Element) child));
			}
		}
		return node;
	}
}
