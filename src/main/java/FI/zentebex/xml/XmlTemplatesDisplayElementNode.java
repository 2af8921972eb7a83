/*
 * Template tag that writes its value attribute in place of itself and its children.
 */
package FI.zentebex.xml;

import java.io.IOException;

import org.apache.crimson.tree.XmlWriteContext;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlTemplatesDisplayElementNode extends XmlTemplatesContainerElementNode {
	public void writeXml(XmlWriteContext docwriter) throws IOException {
		String value = null;
		NamedNodeMap attributes = getAttributes();
		// Any attribute other than value aborts the write with an IOException, and so does a
		// missing or empty value.
		for (int i = attributes.getLength() - 1; i >= 0; --i) {
			Node attr = attributes.item(i);
			String name = attr.getNodeName();
			String content = attr.getNodeValue();

			if (name.equals("value")) {
				value = content;
				continue;
			}

			throw new IOException("Unknown attribute " + name + " in tag " + getTagName());
		}
		if (value == null || value.equals("")) throw new IOException("Attribute 'value is missing from tag '" + getTagName() + '\'');
		// Written unescaped, so markup in the value goes to output as is.
		docwriter.getWriter().write(value);
	}
}
