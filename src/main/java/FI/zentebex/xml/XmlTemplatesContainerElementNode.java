/*
 * Element node that writes only its children, never its own tag; base for the template tags.
 */
package FI.zentebex.xml;

import java.io.IOException;

import org.apache.crimson.tree.ElementNode;
import org.apache.crimson.tree.XmlWriteContext;

public class XmlTemplatesContainerElementNode extends ElementNode {
	public void writeXml(XmlWriteContext docwriter) throws IOException {
		super.writeChildrenXml(docwriter);
	}
}
