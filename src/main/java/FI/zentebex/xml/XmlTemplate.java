package FI.zentebex.xml;

import org.apache.crimson.tree.XmlDocument;

/**
 * One parsed template in the cache, with the file stamp it was parsed from and its static text
 * size.
 */
public class XmlTemplate {
	public XmlDocument xmlDocument;
	public long lastModified;
	public int charCount = 0;

	public XmlTemplate(XmlDocument xmlDocument, long lastModified) {
		this.xmlDocument = xmlDocument;
		this.lastModified = lastModified;
	}
}
