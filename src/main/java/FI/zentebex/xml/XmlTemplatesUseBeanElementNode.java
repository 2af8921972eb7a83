/*
 * Creates a bean under an id in the page, request, session or application container of the write
 * context. Only when it creates the bean does it pass the servlet config, write the child nodes
 * and call the bean's processRequest method with the current request. When the id is already
 * present in the chosen container, nothing is written and no method is called. The existence check
 * and the creation run under a lock on the container.
 */
package FI.zentebex.xml;

import FI.zentebex.beans.BeanContainer;
import FI.zentebex.common.Support;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import org.apache.crimson.tree.XmlWriteContext;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlTemplatesUseBeanElementNode extends XmlTemplatesContainerElementNode {

    /**
     * The type attribute is accepted and ignored, id is required, and beanName falls back to class
     * when blank.
     */
    public void writeXml(XmlWriteContext xmlWriteContext) throws IOException {
        String beanName = null;
        String className = null;
        String id = null;
        String scope = null;
        Object bean = null;
        NamedNodeMap attribs = getAttributes();
        for (int i = attribs.getLength() - 1;i >= 0;i--) {
            Node attrNode = attribs.item(i);
            String attrName = attrNode.getNodeName();
            String attrValue = attrNode.getNodeValue();
            if (attrName.equals("beanName"))
                beanName = attrValue;
            else if (attrName.equals("class"))
                className = attrValue;
            else if (attrName.equals("id"))
                id = attrValue;
            else if (attrName.equals("scope"))
                scope = attrValue;
            else if (attrName.equals("type")) {
                // accepted but not used
            } else
                throw new IOException("Unknown attribute " + attrName + " in tag " + getTagName());
        }
        if (id != null && !id.equals("")) {
            BeanContainer beanContainer;
            // A blank or missing scope means page scope; any unknown scope raises an IOException.
            if (scope == null || scope.equals("") || scope.equals("page"))
                beanContainer = ((XmlTemplatesWriteContext)xmlWriteContext).beanContainers[XmlTemplates.PAGE_SCOPE];
            else if (scope.equals("request"))
                beanContainer = ((XmlTemplatesWriteContext)xmlWriteContext).beanContainers[XmlTemplates.REQUEST_SCOPE];
            else if (scope.equals("session"))
                beanContainer = ((XmlTemplatesWriteContext)xmlWriteContext).beanContainers[XmlTemplates.SESSION_SCOPE];
            else if (scope.equals("application"))
                beanContainer = ((XmlTemplatesWriteContext)xmlWriteContext).beanContainers[XmlTemplates.APPLICATION_SCOPE];
            else
                throw new IOException("Unknown scope " + scope + " in tag " + getTagName());
            try {
                // Locking the container makes containsBean and createBean one step for threads
                // that lock the same container, so two requests sharing session or application
                // scope cannot both create a bean for one id.
                synchronized (beanContainer) {
                    if (!beanContainer.containsBean(id)) {
                        if (beanName == null || beanName.equals(""))
                            if ((beanName = className) == null || beanName.equals(""))
                                throw new IOException("Both attributes beanName and class are missing from tag " + getTagName());
                        // bean stays null when the id was already present, which skips everything
                        // below.
                        bean = beanContainer.createBean(id, beanName);
                    }
                }
                if (bean != null) {
                    try {
                        // A ParseException from setting servletConfig is ignored; other failures
                        // go to the handlers below.
                        BeanContainer.setBeanProperty(bean, beanName, "servletConfig", ((XmlTemplatesWriteContext)xmlWriteContext).xmlTemplates.getServletConfig());
                    } catch (ParseException e) {
                    }
                    // Children are written after servletConfig is set and before processRequest,
                    // giving the order creation, configuration, children, then request processing.
                    super.writeChildrenXml(xmlWriteContext);
                    BeanContainer.invokeMethod(bean, "processRequest", new Object[] { ((XmlTemplatesWriteContext)xmlWriteContext).request });
                }
            } catch (ClassNotFoundException e) {
                throw new IOException(Support.stackTrace(e));
            } catch (IntrospectionException e) {
                throw new IOException(Support.stackTrace(e));
            } catch (InstantiationException e) {
                throw new IOException(Support.stackTrace(e));
            } catch (IllegalAccessException e) {
                throw new IOException(Support.stackTrace(e));
            } catch (InvocationTargetException e) {
                // A RedirectException thrown inside an invoked bean method is unwrapped and
                // rethrown as itself. This lets callers tell it apart from the IOException
                // wrapping used for other failures.
                Throwable t = e.getTargetException();
                if (t instanceof RedirectException)
                    throw (RedirectException)t;
                else
                    throw new IOException(Support.stackTrace(e));
            } catch (ParseException e) {
                throw new IOException(Support.stackTrace(e));
            }
        } else
            throw new IOException("Attribute 'id' is missing from tag '" + getTagName() + "'");
    }
}
