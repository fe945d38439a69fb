package eu.ixnoria.lib.mnkit;

import java.util.HashMap;

import eu.ixnoria.lib.foundation.NSMutableArray;

/** An XML element: its tag name, its text, its attributes and its element children. */
public class MNXMLNode {

	public String name;
	public String text;
	public NSMutableArray<MNXMLNode> children = new NSMutableArray<MNXMLNode>();
	HashMap<String,String> attributes = new HashMap<String,String>();

	/** The attribute's value, or null when the element has no such attribute. */
	public String att(String name) {
		return attributes.get(name);
	}
}
