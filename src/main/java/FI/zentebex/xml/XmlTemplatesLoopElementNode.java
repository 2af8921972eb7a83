/*
 * Repeats its child nodes once per element of a bean property, exposing each element to the
 * children under the propertyElement name in the page-scope bean container. The property is
 * resolved through BeanContainer to a read method. A method without a trailing int parameter is
 * called once and its array is walked. One taking an int index is called repeatedly from zero
 * until it returns null or endIndex is reached. Both paths apply startIndex, endIndex and a
 * WML-only character limit checked against the context's running charCount; afterwards loopCount
 * and loopEnded are written back to the looped bean and the element entry is removed from page
 * scope.
 */
package FI.zentebex.xml;

import FI.zentebex.beans.BeanContainer;
import FI.zentebex.beans.BeanFeature;
import FI.zentebex.common.Support;

import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.StringTokenizer;

import org.apache.crimson.tree.XmlWriteContext;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlTemplatesLoopElementNode extends XmlTemplatesContainerElementNode {

// If 'charLimit' is specified (valid only with WML) then stops streaming nodes
// as soon as the total character count of the tag reaches the specified limit.
// Number of characters streamed is not necessarily equal to the limit, as
// children of this tag currently have no explicit way of communicating the
// number of characters streamed by them (except for incrementing 'charCount'
// of write context).
    int charCount = 0;

    public XmlTemplatesLoopElementNode() {
    }

    /**
     * property is required and may carry name:path when name is absent, propertyElement is
     * required, and any unknown attribute raises an IOException. Non-numeric index or limit values
     * make Integer.parseInt throw NumberFormatException, which is not converted to IOException.
     */
    public void writeXml(XmlWriteContext xmlWriteContext) throws IOException {
        String charLimit = null;
        String endIndex = null;
        String name = null;
        String property = null;
        String propertyElement = null;
        String startIndex = null;
        NamedNodeMap attribs = getAttributes();
        for (int i = attribs.getLength() - 1;i >= 0;i--) {
            Node attrNode = attribs.item(i);
            String attrName = attrNode.getNodeName();
            String attrValue = attrNode.getNodeValue();
            if (attrName.equals("charLimit"))
                charLimit = attrValue;
            else if (attrName.equals("endIndex"))
                endIndex = attrValue;
            else if (attrName.equals("name"))
                name = attrValue;
            else if (attrName.equals("property"))
                property = attrValue;
            else if (attrName.equals("propertyElement"))
                propertyElement = attrValue;
            else if (attrName.equals("startIndex"))
                startIndex = attrValue;
            else
                throw new IOException("Unknown attribute " + attrName + " in tag " + getTagName());
        }
        if (property != null && !property.equals("")) {
            if (name == null || name.equals("")) {
                // For property="cart:items" with no name, name becomes "cart" and property becomes
                // "items". Without a colon the property path is null.
                StringTokenizer st = new StringTokenizer(property, ":");
                name = st.nextToken().trim();
                property = st.hasMoreTokens() ? st.nextToken("").substring(1) : null;
            }
            // propertyElement is checked only after property, so a tag missing both reports the
            // missing property.
            if (propertyElement == null || propertyElement.equals(""))
                throw new IOException("Attribute 'propertyElement' is missing from tag '" + getTagName() + "'");
            int endInd;
            // The limit applies only when the context suffix is "wml" and charLimit is non-blank.
            // Otherwise it is 0, which the checks below treat as no limit. Blank startIndex and
            // endIndex default to 0 and Integer.MAX_VALUE, and the assignments inside the
            // conditions also trim the attribute strings.
            int chrLmt = ((XmlTemplatesWriteContext)xmlWriteContext).suffix.equals("wml") && charLimit != null && !(charLimit = charLimit.trim()).equals("") ? Integer.parseInt(charLimit) : 0;
            int startInd = startIndex != null && !(startIndex = startIndex.trim()).equals("") ? Integer.parseInt(startIndex) : 0;
            endInd = endIndex != null && !(endIndex = endIndex.trim()).equals("") ? Integer.parseInt(endIndex) : Integer.MAX_VALUE;
            try {
                BeanFeature beanFeature = BeanContainer.getBeanFeature(BeanContainer.getBean(name, ((XmlTemplatesWriteContext)xmlWriteContext).beanContainers), name, property, false);
                // IndexedPropertyDescriptor is a subclass of PropertyDescriptor, so it has to be
                // tested first or the non-indexed read method would be chosen. A descriptor of
                // neither kind is cast to MethodDescriptor.
                Method beanMethod = beanFeature.featureDescriptor instanceof IndexedPropertyDescriptor ? ((IndexedPropertyDescriptor)beanFeature.featureDescriptor).getIndexedReadMethod() : beanFeature.featureDescriptor instanceof PropertyDescriptor ? ((PropertyDescriptor)beanFeature.featureDescriptor).getReadMethod() : ((MethodDescriptor)beanFeature.featureDescriptor).getMethod();
                Class parameterTypes[] = beanMethod.getParameterTypes();
                int i = 0;
                // A trailing int parameter marks an indexed getter. Anything else, including a
                // method whose only parameter is the feature parameter, is treated as returning a
                // whole array.
                if (parameterTypes.length == 0 || parameterTypes[parameterTypes.length - 1] != Integer.TYPE) {
                    i += startInd;
                    // One holder is registered under propertyElement before the loop, and only its
                    // bean field changes per element, so the same map entry serves every
                    // iteration.
                    BeanFeature elementBeanFeature = new BeanFeature(null, null);
                    ((XmlTemplatesWriteContext)xmlWriteContext).beanContainers[XmlTemplates.PAGE_SCOPE].beans.put(propertyElement, elementBeanFeature);
                    // BeanFeature.parameter, when set, is passed as the single argument; otherwise
                    // the method is called with none.
                    Object arrayObject = beanMethod.invoke(beanFeature.bean, beanFeature.parameter == null ? new Object[0] : new Object[] { beanFeature.parameter });
                    // Primitive arrays are boxed element by element into wrapper objects before
                    // being exposed, and each branch repeats the same loop.
                    if (arrayObject instanceof boolean[]) {
                        boolean[] values = (boolean[])arrayObject;
                        // endInd is clamped to the array length. With startIndex=1, endIndex=10
                        // and length 4, endInd is 4 and indexes 1 to 3 are written, leaving i at
                        // 4, so loopEnded is true and loopCount is 3.
                        for (endInd = Math.min(endInd, values.length);i < endInd;) {
                            elementBeanFeature.bean = new Boolean(values[i++]);
                            writeChildrenXml(xmlWriteContext);
                            ((XmlTemplatesWriteContext)xmlWriteContext).charCount += charCount;
                            // The limit is checked after the element is written, so the element
                            // that crosses the limit is still fully output.
                            if (chrLmt > 0 && ((XmlTemplatesWriteContext)xmlWriteContext).charCount >= chrLmt)
                                break;
                        }
                    } else if (arrayObject instanceof byte[]) {
                        byte[] values = (byte[])arrayObject;
                        for (endInd = Math.min(endInd, values.length);i < endInd;) {
                            elementBeanFeature.bean = new Byte(values[i++]);
                            writeChildrenXml(xmlWriteContext);
                            ((XmlTemplatesWriteContext)xmlWriteContext).charCount += charCount;
                            if (chrLmt > 0 && ((XmlTemplatesWriteContext)xmlWriteContext).charCount >= chrLmt)
                                break;
                        }
                    } else if (arrayObject instanceof char[]) {
                        char[] values = (char[])arrayObject;
                        for (endInd = Math.min(endInd, values.length);i < endInd;) {
                            elementBeanFeature.bean = new Character(values[i++]);
                            writeChildrenXml(xmlWriteContext);
                            ((XmlTemplatesWriteContext)xmlWriteContext).charCount += charCount;
                            if (chrLmt > 0 && ((XmlTemplatesWriteContext)xmlWriteContext).charCount >= chrLmt)
                                break;
                        }
                    } else if (arrayObject instanceof double[]) {
                        double[] values = (double[])arrayObject;
                        for (endInd = Math.min(endInd, values.length);i < endInd;) {
                            elementBeanFeature.bean = new Double(values[i++]);
                            writeChildrenXml(xmlWriteContext);
                            ((XmlTemplatesWriteContext)xmlWriteContext).charCount += charCount;
                            if (chrLmt > 0 && ((XmlTemplatesWriteContext)xmlWriteContext).charCount >= chrLmt)
                                break;
                        }
                    } else if (arrayObject instanceof float[]) {
                        float[] values = (float[])arrayObject;
                        for (endInd = Math.min(endInd, values.length);i < endInd;) {
                            elementBeanFeature.bean = new Float(values[i++]);
                            writeChildrenXml(xmlWriteContext);
                            ((XmlTemplatesWriteContext)xmlWriteContext).charCount += charCount;
                            if (chrLmt > 0 && ((XmlTemplatesWriteContext)xmlWriteContext).charCount >= chrLmt)
                                break;
                        }
                    } else if (arrayObject instanceof int[]) {
                        int[] values = (int[])arrayObject;
                        for (endInd = Math.min(endInd, values.length);i < endInd;) {
                            elementBeanFeature.bean = new Integer(values[i++]);
                            writeChildrenXml(xmlWriteContext);
                            ((XmlTemplatesWriteContext)xmlWriteContext).charCount += charCount;
                            if (chrLmt > 0 && ((XmlTemplatesWriteContext)xmlWriteContext).charCount >= chrLmt)
                                break;
                        }
                    } else if (arrayObject instanceof long[]) {
                        long[] values = (long[])arrayObject;
                        for (endInd = Math.min(endInd, values.length);i < endInd;) {
                            elementBeanFeature.bean = new Long(values[i++]);
                            writeChildrenXml(xmlWriteContext);
                            ((XmlTemplatesWriteContext)xmlWriteContext).charCount += charCount;
                            if (chrLmt > 0 && ((XmlTemplatesWriteContext)xmlWriteContext).charCount >= chrLmt)
                                break;
                        }
                    } else {
                        // Any other result is cast to Object[] and its elements are exposed
                        // without conversion.
                        Object[] values = (Object[])arrayObject;
                        for (endInd = Math.min(endInd, values.length);i < endInd;) {
                            elementBeanFeature.bean = values[i++];
                            writeChildrenXml(xmlWriteContext);
                            ((XmlTemplatesWriteContext)xmlWriteContext).charCount += charCount;
                            if (chrLmt > 0 && ((XmlTemplatesWriteContext)xmlWriteContext).charCount >= chrLmt)
                                break;
                        }
                    }
                } else {
                    // Indexed read method: elements are fetched one at a time until a null element or the end index
                    Method closeMethod = null;
                    boolean limitReached = false;
                    // Fetching starts at index 0, not startIndex, because elements are read one by
                    // one. Indexes below startIndex are fetched but not written.
                    while (i < endInd) {
                        // Arguments are the index alone, or the feature parameter followed by the
                        // index.
                        Object elementBean = beanMethod.invoke(beanFeature.bean, beanFeature.parameter == null ? new Object[] { new Integer(i) } : new Object[] { beanFeature.parameter, new Integer(i) });
                        try {
                            // After the limit is hit, one more element is fetched only to learn
                            // whether the sequence had ended. A null sets endInd to i so loopEnded
                            // reports true; any other element leaves i below endInd.
                            if (limitReached) {
                                if (elementBean == null)
                                    endInd = i;
                                break;
                            }
                            // A null at index 3 leaves i and endInd at 3, so loopEnded is true
                            // and loopCount is 3 minus startIndex.
                            if (elementBean == null) {
                                endInd = i;
                                break;
                            }
                            // i is incremented before the startIndex test. With startIndex=2,
                            // indexes 0 and 1 give i of 1 and 2 and are skipped, and index 2 gives
                            // i of 3 and is written.
                            i++;
                            // The close method is looked up once, from the index-0 element, and
                            // then used for every later element of the sequence.
                            if (i == 1)
                                closeMethod = BeanContainer.getCloseMethod(BeanContainer.examine(elementBean));
                            if (i > startInd) {
                                ((XmlTemplatesWriteContext)xmlWriteContext).beanContainers[XmlTemplates.PAGE_SCOPE].beans.put(propertyElement, elementBean);
                                writeChildrenXml(xmlWriteContext);
                                ((XmlTemplatesWriteContext)xmlWriteContext).charCount += charCount;
                                if (chrLmt > 0 && ((XmlTemplatesWriteContext)xmlWriteContext).charCount >= chrLmt)
                                    limitReached = true;
                            }
                        } finally {
                            // Runs for every fetched element, including skipped ones and the one
                            // fetched after the limit, but not for the null that ends the sequence.
                            if (closeMethod != null && elementBean != null)
                                BeanContainer.callCloseMethod(elementBean, closeMethod);
                        }
                    }
                }
                try {
                    // loopCount is the number of positions consumed past startIndex, clamped at 0.
                    // In indexed mode a null at index 1 with startIndex 5 leaves i at 1, giving
                    // -4, reported as 0. A ParseException from the setter is ignored.
                    BeanContainer.setBeanProperty(beanFeature.bean, name, "loopCount", new Integer(Math.max(i - startInd, 0)));
                } catch (ParseException e) {
                }
                try {
                    // loopEnded is true when i reached endInd: the clamped array length, the index
                    // of the terminating null, or endIndex itself. A break on the character limit
                    // before that point leaves it false.
                    BeanContainer.setBeanProperty(beanFeature.bean, name, "loopEnded", new Boolean(i == endInd));
                } catch (ParseException e) {
                }
                ((XmlTemplatesWriteContext)xmlWriteContext).beanContainers[XmlTemplates.PAGE_SCOPE].beans.remove(propertyElement);
            } catch (IllegalAccessException e) {
                // Reflection, introspection, parse and instantiation failures are rethrown as
                // IOExceptions holding the stack trace text.
                throw new IOException(Support.stackTrace(e));
            } catch (IntrospectionException e) {
                throw new IOException(Support.stackTrace(e));
            } catch (InvocationTargetException e) {
                throw new IOException(Support.stackTrace(e));
            } catch (ParseException e) {
                throw new IOException(Support.stackTrace(e));
            } catch (InstantiationException e) {
                throw new IOException(Support.stackTrace(e));
            }
        } else
            throw new IOException("Attribute 'property' is missing from tag '" + getTagName() + "'");
    }
}
