/*
 * Delegates to the inherited conditional write, passing true; docwriter must be an
 * XmlTemplatesWriteContext.
 */
package FI.zentebex.xml;

import java.io.IOException;

import org.apache.crimson.tree.XmlWriteContext;

public class XmlTemplatesExcludeIfElementNode extends XmlTemplatesIncludeIfElementNode {
	public void writeXml(XmlWriteContext docwriter) throws IOException {
		writeIfConditionSatisfies((XmlTemplatesWriteContext)docwriter, true);
	}
}
