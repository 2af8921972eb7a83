/*
 * Renders its child nodes only when a bean property, read as text, passes a comparison against a
 * value given in the tag or read from a second bean property. Attributes are read first, then the
 * bean name and property path are resolved through BeanContainer against the write context's bean
 * containers. Both sides are lowercased unless case sensitivity is requested, and the chosen match
 * mode produces a boolean. That boolean is XORed with a negation flag, which writeXml passes as
 * false. This node overrides the loop node's writeXml, so it uses the inherited child writing and
 * character counting but never loops.
 */
package FI.zentebex.xml;

import FI.zentebex.beans.BeanContainer;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.StringTokenizer;

import org.apache.crimson.tree.XmlWriteContext;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlTemplatesIncludeIfElementNode extends XmlTemplatesLoopElementNode {

    /**
     * These raise an IOException: any attribute outside the seven known names, a missing property,
     * an unknown caseAttr, an unknown match value with a non-null property, and a missing value
     * for any mode but null.
     */
    protected void writeIfConditionSatisfies(XmlTemplatesWriteContext xmlWriteContext, boolean negation) throws IOException {
        String caseAttr = null;
        String match = null;
        String name = null;
        String property = null;
        String value = null;
        String valueName = null;
        String valueProperty = null;
        NamedNodeMap attribs = getAttributes();
        for (int i = attribs.getLength() - 1;i >= 0;i--) {
            Node attrNode = attribs.item(i);
            String attrName = attrNode.getNodeName();
            String attrValue = attrNode.getNodeValue();
            if (attrName.equals("caseAttr"))
                caseAttr = attrValue;
            else if (attrName.equals("match"))
                match = attrValue;
            else if (attrName.equals("name"))
                name = attrValue;
            else if (attrName.equals("property"))
                property = attrValue;
            else if (attrName.equals("value"))
                value = attrValue;
            else if (attrName.equals("valueName"))
                valueName = attrValue;
            else if (attrName.equals("valueProperty"))
                valueProperty = attrValue;
            else
                throw new IOException("Unknown attribute " + attrName + " in tag " + getTagName());
        }
        if (property != null && !property.equals("")) {
            if (name == null || name.equals("")) {
                // With no name attribute, property holds name:path. For
                // property="user:address.city" the first token gives name "user", and
                // nextToken("") returns the rest ":address.city", whose leading colon substring(1)
                // drops. Without a colon the property path becomes null.
                StringTokenizer st = new StringTokenizer(property, ":");
                name = st.nextToken().trim();
                property = st.hasMoreTokens() ? st.nextToken("").substring(1) : null;
            }
            Object beanProperty = null;
            try {
                if ((valueName != null && !valueName.equals("")) || (valueProperty != null && !valueProperty.equals(""))) {
                    if (valueName == null || valueName.equals("")) {
                        // Same name:path split as for property, applied to valueProperty.
                        StringTokenizer st = new StringTokenizer(valueProperty, ":");
                        valueName = st.nextToken().trim();
                        valueProperty = st.hasMoreTokens() ? st.nextToken("").substring(1) : null;
                    }
                    Object bean = BeanContainer.getBean(valueName, xmlWriteContext.beanContainers);
                    Object beanValue = BeanContainer.getBeanProperty(bean, valueName, valueProperty);
                    // A null bean value leaves the literal value attribute in place, so it acts as
                    // a fallback.
                    if (beanValue != null)
                        value = beanValue instanceof String ? (String)beanValue : beanValue.toString();
                }
                Object bean = BeanContainer.getBean(name, xmlWriteContext.beanContainers);
                beanProperty = BeanContainer.getBeanProperty(bean, name, property);
                // The property is always compared as a string, so non-string values are converted
                // with toString first.
                if (beanProperty != null && !(beanProperty instanceof String))
                    beanProperty = beanProperty.toString();
                // Case-insensitive is the default: with no caseAttr both sides are lowercased, so
                // property "Admin" and value "ADMIN" both become "admin" and match exactly.
                if (caseAttr == null || caseAttr.equals("") || caseAttr.equals("insensitive")) {
                    if (value != null)
                        value = value.toLowerCase();
                    if (beanProperty != null)
                        beanProperty = ((String)beanProperty).toLowerCase();
                } else if (!caseAttr.equals("sensitive"))
                    throw new IOException("case-attribute has unknown value " + caseAttr + " in " + getTagName() + "-tag");
                boolean result = false;
                // The null mode ignores value entirely and is the only mode that can be true for a
                // null property.
                if (match != null && match.equals("null"))
                    result = beanProperty == null;
                else {
                    if (value == null)
                        throw new IOException("Attribute 'value' is missing from tag '" + getTagName() + "'");
                    // A null property leaves result false for every other mode, and the match
                    // value is then not examined.
                    if (beanProperty != null)
                        if (match == null || match.equals("") || match.equals("exact"))
                            result = ((String)beanProperty).equals(value);
                        else if (match.equals("contains"))
                            result = ((String)beanProperty).indexOf(value) != -1;
                        else if (match.equals("isMember")) {
                            // isMember treats the property as a comma-separated list and compares
                            // each trimmed item. Property "red, Green" and value "green" lowercase
                            // to items "red" and "green", so the result is true. Items are trimmed
                            // but the value is not.
                            StringTokenizer st = new StringTokenizer((String)beanProperty, ",");
                            while (st.hasMoreTokens())
                                if (st.nextToken().trim().equals(value)) {
                                    result = true;
                                    break;
                                }
                        } else if (match.equals("startsWith"))
                            result = ((String)beanProperty).startsWith(value);
                        else if (match.equals("endsWith"))
                            result = ((String)beanProperty).endsWith(value);
                        else
                            throw new IOException("Attribute 'match' has unknown value in tag '" + getTagName() + "'");
                }
                // With negation true, a false result still writes the children.
                if (result ^ negation) {
                    super.writeChildrenXml(xmlWriteContext);
                    // Adds this node's charCount to the running total kept by the write context.
                    xmlWriteContext.charCount += charCount;
                }
            } catch (IllegalAccessException e) {
                // Reflection and parse failures from bean access surface as IOExceptions carrying
                // the stack trace text.
                throw new IOException(Support.stackTrace(e));
            } catch (InvocationTargetException e) {
                throw new IOException(Support.stackTrace(e));
            } catch (ParseException e) {
                throw new IOException(Support.stackTrace(e));
            }
        } else
            throw new IOException("Attribute 'property' is missing from tag '" + getTagName() + "'");
    }

    /**
     * Plain include-if: the condition must hold, so negation is false.
     */
    public void writeXml(XmlWriteContext xmlWriteContext) throws IOException {
        writeIfConditionSatisfies((XmlTemplatesWriteContext)xmlWriteContext, false);
    }
}
