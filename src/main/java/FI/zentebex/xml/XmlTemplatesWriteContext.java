package FI.zentebex.xml;

import FI.zentebex.beans.BeanContainer;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.apache.crimson.tree.XmlWriteContext;

/**
 * Write context of one request: the bean containers by scope, the request, the servlet, the
 * suffix of the requested name and the characters written so far.
 */
public class XmlTemplatesWriteContext extends XmlWriteContext {
	public BeanContainer [] beanContainers;
	public HttpServletRequest request;
	public XmlTemplates xmlTemplates;
	public String suffix;
	/**
	 * Starts from the static text size of the template; loops, includes and values add theirs.
	 */
	public int charCount;

	public XmlTemplatesWriteContext(Writer writer, BeanContainer [] beanContainers, HttpServletRequest request, XmlTemplates xmlTemplates, String suffix, int charCount) {
		super(writer);
		this.beanContainers = beanContainers;
		this.request = request;
		this.xmlTemplates = xmlTemplates;
		this.suffix = suffix;
		this.charCount = charCount;
	}
}
