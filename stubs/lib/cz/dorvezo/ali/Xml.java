/*
 * Stand-in for the vendor SDK's Xml node (its Java layer is not available): a tree of named nodes
 * with a text value, attributes and children, parsed with XmlPullParser and printed back as XML.
 */
package cz.dorvezo.ali;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Xml {
	private String mName;
	private String mValue;
	private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();
	private final List<Xml> mChildren = new ArrayList<Xml>();

	public Xml(String name) {
		mName = name;
	}

	public Xml(String name, String value) {
		this(name);
		mValue = value;
	}

	/** Null for null or unparsable text. */
	public static Xml parse(String xml) {
		if (xml == null)
			return null;
		try {
			XmlPullParser parser = android.util.Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			List<Xml> stack = new ArrayList<Xml>();
			Xml root = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					Xml node = new Xml(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++)
						node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
					if (stack.isEmpty())
						root = node;
					else
						stack.get(stack.size() - 1).addChild(node);
					stack.add(node);
				} else if (event == XmlPullParser.END_TAG) {
					stack.remove(stack.size() - 1);
				} else if (event == XmlPullParser.TEXT && !stack.isEmpty()) {
					Xml node = stack.get(stack.size() - 1);
					node.mValue = (node.mValue == null ? "" : node.mValue) + parser.getText();
				}
			}
			return root;
		} catch (Exception e) {
			return null;
		}
	}

	public String getName() {
		return mName;
	}

	/** The text content, trimmed; null when the node has none. */
	public String getValue() {
		return mValue == null ? null : mValue.trim();
	}

	public void setValue(String value) {
		mValue = value;
	}

	public String getAttribute(String name) {
		return mAttributes.get(name);
	}

	public void setAttribute(String name, String value) {
		mAttributes.put(name, value);
	}

	public Xml[] getChildren() {
		return mChildren.toArray(new Xml[mChildren.size()]);
	}

	public Xml addChild(Xml child) {
		mChildren.add(child);
		return child;
	}

	public void removeChild(Xml child) {
		mChildren.remove(child);
	}

	/** The first child with that name, or null. */
	public Xml getChild(String name) {
		for (Xml child : mChildren)
			if (child.mName.equals(name))
				return child;
		return null;
	}

	/** The first node below this one (depth first) with that name and attribute value, or null. */
	public Xml getChildWithAttribute(String name, String attrName, String attrValue) {
		for (Xml child : mChildren) {
			if (child.mName.equals(name) && attrValue != null && attrValue.equals(child.getAttribute(attrName)))
				return child;
			Xml found = child.getChildWithAttribute(name, attrName, attrValue);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		sb.append('<').append(mName);
		for (Map.Entry<String, String> a : mAttributes.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		if (mValue == null && mChildren.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (mValue != null && mChildren.isEmpty())
			sb.append(escape(mValue));
		for (Xml child : mChildren)
			child.write(sb);
		sb.append("</").append(mName).append('>');
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
