/*
 * Template tag that looks up a bean in the write context's containers, reads one of its properties
 * and writes it, optionally wrapped in a pattern, with text removed or replaced. The written size
 * is added to the context's charCount. For WML output with charLimit, the text is first built in a
 * buffer. The part after the bean's stored charCount is then written, cut to fit the remaining
 * limit, and the bean's charCount and charsEnded properties record the progress.
 */
package FI.zentebex.xml;

import FI.zentebex.beans.BeanContainer;
import FI.zentebex.beans.BeanFeature;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.StringTokenizer;

import org.apache.crimson.tree.XmlWriteContext;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlTemplatesGetPropertyElementNode extends XmlTemplatesDisplayElementNode {
	/**
	 * Writes value through Support.writeXmlString, writing replace raw at each occurrence of
	 * search, and returns a count. Each segment before a match counts its length plus one, so
	 * "a-b" with search "-" and replace "+" writes 3 characters but returns 2 + 1 + 1 = 4. value
	 * must be non-null, and replace too when search is set.
	 */
	public int writeValue(Writer out, String value, String search, String replace) throws IOException {
		int charCount = 0;
		if (search == null || search.equals("")) {
			Support.writeXmlString(out, value);
			charCount += value.length();
		}
		else {
			int index0 = 0;
			int index1;
			while ((index1 = value.indexOf(search, index0)) != -1) {
				Support.writeXmlString(out, value.substring(index0, index1));
				charCount += index1 - index0 + 1;
				out.write(replace);
				charCount += replace.length();
				index0 = index1 + search.length();
			}
			if (index0 < value.length()) {
				Support.writeXmlString(out, value.substring(index0));
				charCount += value.length() - index0;
			}
		}
		return charCount;
	}

	public void writeXml(XmlWriteContext docwriter) throws IOException {
		String charLimit = null;
		String index = null;
		String name = null;
		String property = null;
		String placeholder = null;
		String pattern = null;
		String remove = null;
		String search = null;
		String replace = null;

		NamedNodeMap attributes = getAttributes();
		// Any attribute other than the nine known ones aborts the write with an IOException.
		for (int i = attributes.getLength() - 1; i >= 0; --i) {
			Node attr = attributes.item(i);
			String attr_name = attr.getNodeName();
			String content = attr.getNodeValue();

			if (attr_name.equals("charLimit")) {
				charLimit = content;
				continue;
			}

			if (attr_name.equals("index")) {
				index = content;
				continue;
			}

			if (attr_name.equals("name")) {
				name = content;
				continue;
			}

			if (attr_name.equals("pattern")) {
				pattern = content;
				continue;
			}

			if (attr_name.equals("placeholder")) {
				placeholder = content;
				continue;
			}

			if (attr_name.equals("property")) {
				property = content;
				continue;
			}

			if (attr_name.equals("remove")) {
				remove = content;
				continue;
			}

			if (attr_name.equals("search")) {
				search = content;
				continue;
			}

			if (attr_name.equals("replace")) {
				replace = content;
				continue;
			}

			throw new IOException("Unknown attribute " + attr_name + " in tag " + getTagName());
		}
		if (property == null || property.equals("")) throw new IOException("Attribute 'property' is missing from tag '" + getTagName() + '\'');
		// Without name, property is split at the first ':': "user:address.city" gives name "user"
		// and property "address.city", because nextToken("") returns the rest starting with the
		// ':' and substring(1) drops it. With no ':' the property becomes null.
		if (name == null || name.equals("")) {
			StringTokenizer st = new StringTokenizer(property, ":");
			name = st.nextToken().trim();
			property = st.hasMoreTokens()? st.nextToken("").substring(1) : null;
		}

		// Blank values count as absent.
		if (index != null && index.trim().equals("")) index = null;
		if (pattern != null && pattern.trim().equals("")) pattern = null;
		if (charLimit != null && charLimit.trim().equals("")) charLimit = null;
		int charLimitInt = 0;
		// charLimit is enforced only for the "wml" suffix; a non-numeric value throws
		// NumberFormatException, which is not wrapped below.
		if (((XmlTemplatesWriteContext)docwriter).suffix.equals("wml") && charLimit != null) charLimitInt = Integer.parseInt(charLimit);

		Exception ex = null;
		try {
			Object container_bean = BeanContainer.getBean(name, ((XmlTemplatesWriteContext)docwriter).beanContainers);
			if (container_bean == null) throw new IOException("Bean " + name + " not found");
			BeanFeature feature = BeanContainer.getBeanFeature(container_bean, name, property, false);
			// With index, the indexed form of the property is read, using the parsed int.
			Object value = index != null? BeanContainer.getProperty(feature, Integer.parseInt(index)) : BeanContainer.getProperty(feature);
			// A null property falls back to placeholder, and then to "", so value is always a
			// String below.
			if (value == null) value = placeholder;
			else if (!(value instanceof String)) value = value.toString();
			if (value == null) value = "";
			if (remove != null && !remove.equals("")) value = Support.replace((String)value, remove, "");
			// When limiting, the text goes to a buffer first so that it can be trimmed before it
			// is written.
			Writer out = charLimitInt > 0? new StringWriter() : docwriter.getWriter();
			int charCount = 0;
			if (pattern != null) {
				int index0 = 0;
				int index1;
				// Each "{}" in the pattern is replaced by the value: "[{}]" with value "x" writes
				// "[x]" and counts 2 + 1 + 1 = 4.
				while ((index1 = pattern.indexOf("{}", index0)) != -1) {
					out.write(pattern.substring(index0, index1));
					charCount += index1 - index0 + 1;
					charCount += writeValue(out, (String)value, search, replace);
					index0 = index1 + 2;
				}
				if (index0 < pattern.length()) {
					out.write(pattern.substring(index0));
					charCount += pattern.length() - index0;
				}
			}
			else charCount = writeValue(out, (String)value, search, replace);

			// Worked case: limit 20, context count 15, remaining text "hello world again" (17).
			// Since 15 + 17 > 20, len is 5; lastIndexOf(' ', 5) finds the space at 5, so "hello"
			// is written and charsEnded becomes false.
			if (charLimitInt > 0) {
				Integer charCount0 = (Integer)BeanContainer.getBeanProperty(container_bean, name, "charCount");
				int charCount0Int = charCount0 != null ? charCount0.intValue() : 0;
				String s = ((StringWriter)out).toString().substring(charCount0Int);
				int sLen = s.length();
				if (((XmlTemplatesWriteContext)docwriter).charCount + sLen <= charLimitInt) {
					docwriter.getWriter().write(s);
				}
				else {
					// Write only upto charLimit minus context.charCount
					// and try to break at white space
					int len = charLimitInt - ((XmlTemplatesWriteContext)docwriter).charCount;
					int i = s.lastIndexOf(' ', len);
					// With no space at or before len, the text is cut at exactly len characters.
					if (i != -1) {
						s = s.substring(0, i);
						docwriter.getWriter().write(s);
					}
					else {
						s = s.substring(0, len);
						docwriter.getWriter().write(s);
					}
				}
				// The bean's charCount grows by what was written, so a later tag for the same bean
				// skips that many buffered characters.
				BeanContainer.setBeanProperty(container_bean, name, "charCount", new Integer(charCount0Int + s.length()));
				BeanContainer.setBeanProperty(container_bean, name, "charsEnded", new Boolean(s.length() == sLen));
				// Only the characters actually emitted are added to the context total.
				charCount = s.length();
			}
			else if (charLimit != null) {
				BeanContainer.setBeanProperty(container_bean, name, "charsEnded", Boolean.TRUE);
			}
			((XmlTemplatesWriteContext)docwriter).charCount += charCount;
		}
		catch (IllegalAccessException iae) { ex = iae; }
		catch (InvocationTargetException ite) { ex = ite; }
		catch (ParseException pe) { ex = pe; }
		catch (InstantiationException ie) { ex = ie; }
		// Checked reflection and parse failures are wrapped, because writeXml may throw only
		// IOException.
		if (ex != null) throw new IOException(Support.stackTrace(ex));
	}
}
