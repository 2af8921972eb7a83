/*
 * Sets one property of a bean found in the write context's bean containers, or many properties
 * when 'property' is "*". Attributes are read first, and any unknown one is rejected. The bean
 * name and property path are then resolved, and the bean is looked up. The value is passed to one
 * of the BeanContainer.setBeanProperty overloads, chosen by whether a literal value and an index
 * are given. Reflection and parse failures are rethrown as IOException.
 */
package FI.zentebex.xml;

import FI.zentebex.beans.BeanContainer;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.crimson.tree.XmlWriteContext;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Sets a bean property from the literal 'value' attribute or from request parameters.
 */
public class XmlTemplatesSetPropertyElementNode extends XmlTemplatesContainerElementNode {

    /**
     * Throws IOException for an unknown attribute, an empty 'property' or a bean that is not
     * found; the tag's children are never written here.
     */
    public void writeXml(XmlWriteContext xmlWriteContext) throws IOException {
        String index = null;
        String name = null;
        String param = null;
        String property = null;
        String value = null;
        NamedNodeMap attribs = getAttributes();
        // Each attribute name fills its own variable, so the reverse scan order does not change
        // the result.
        for (int i = attribs.getLength() - 1;i >= 0;i--) {
            Node attrNode = attribs.item(i);
            String attrName = attrNode.getNodeName();
            String attrValue = attrNode.getNodeValue();
            if (attrName.equals("index"))
                index = attrValue;
            else if (attrName.equals("name"))
                name = attrValue;
            else if (attrName.equals("param"))
                param = attrValue;
            else if (attrName.equals("property"))
                property = attrValue;
            else if (attrName.equals("value"))
                value = attrValue;
            else
                throw new IOException("Unknown attribute " + attrName + " in tag " + getTagName());
        }
        if (property != null && !property.equals("")) {
            // "bean:path" in 'property' names the bean when 'name' is empty: "form:email" gives
            // name "form" and property "email".
            if (name == null || name.equals("")) {
                StringTokenizer st = new StringTokenizer(property, ":");
                name = st.nextToken().trim();
                // nextToken("") returns the rest of the string starting at the ':' delimiter,
                // which substring(1) drops, so "form:a:b" gives property "a:b". Without a colon,
                // property becomes null.
                property = st.hasMoreTokens() ? st.nextToken("").substring(1) : null;
            }
            // Empty index and param attributes count as absent.
            if (index != null && index.equals(""))
                index = null;
            if (param != null && param.equals(""))
                param = null;
            // A null result from the container lookup is reported as a missing bean rather than
            // passed on.
            Object bean = BeanContainer.getBean(name, ((XmlTemplatesWriteContext)xmlWriteContext).beanContainers);
            if (bean == null)
                throw new IOException("Bean " + name + " not found in tag " + getTagName());
            // Without a literal value, the values come from the request parameter named by
            // 'param', or from the one named like the property when 'param' is absent.
            try {
                // A literal 'value' takes precedence over request parameters. index is parsed as
                // an int, and a non-numeric index throws NumberFormatException, which is not
                // wrapped.
                if (value != null)
                    if (index != null)
                        BeanContainer.setBeanProperty(bean, name, property, Integer.parseInt(index), value);
                    else
                        BeanContainer.setBeanProperty(bean, name, property, value);
                else
                    if (property.equals("*")) {
                        // With "*", every request parameter name is used as a property name and
                        // receives all of that parameter's values; 'index' and 'param' are
                        // ignored.
                        Enumeration paramNames = ((XmlTemplatesWriteContext)xmlWriteContext).request.getParameterNames();
                        while (paramNames.hasMoreElements()) {
                            String paramName = (String)paramNames.nextElement();
                            BeanContainer.setBeanProperty(bean, name, paramName, ((XmlTemplatesWriteContext)xmlWriteContext).request.getParameterValues(paramName));
                        }
                    } else if (index != null)
                        BeanContainer.setBeanProperty(bean, name, property, Integer.parseInt(index), ((XmlTemplatesWriteContext)xmlWriteContext).request.getParameterValues(param != null ? param : property));
                    else
                        BeanContainer.setBeanProperty(bean, name, property, ((XmlTemplatesWriteContext)xmlWriteContext).request.getParameterValues(param != null ? param : property));
            } catch (IllegalAccessException e) {
                // The IOException message holds the stack trace text from Support.stackTrace.
                throw new IOException(Support.stackTrace(e));
            } catch (InstantiationException e) {
                throw new IOException(Support.stackTrace(e));
            } catch (InvocationTargetException e) {
                throw new IOException(Support.stackTrace(e));
            } catch (ParseException e) {
                throw new IOException(Support.stackTrace(e));
            }
        } else
            throw new IOException("Attribute 'property' is missing from tag '" + getTagName() + "'");
    }
}
