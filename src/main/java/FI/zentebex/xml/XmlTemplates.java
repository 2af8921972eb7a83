/*
 * A servlet that maps the request path to an XML template file under the configured directory and
 * parses it with a SAX reader into a Crimson DOM, where the mapped xml: tags become the custom
 * node classes. Parsed templates are cached by canonical path and parsed again when the file's
 * modification time is newer. init must run first, because it sets the directory, the flags and
 * the MIME map that service relies on. Each request gets a fresh BeanContainer, closed afterwards,
 * and the template writes itself through an XmlTemplatesWriteContext, either straight to the
 * response or through a pipe into an XSLTC transformer on a second thread. Failures become a 500
 * page showing the stack trace, except RedirectException, which becomes a redirect.
 */
package FI.zentebex.xml;

import FI.zentebex.beans.BeanContainer;
import FI.zentebex.common.Support;

import com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.FileNameMap;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.crimson.parser.Resolver;
import org.apache.crimson.tree.DOMImplementationImpl;
import org.apache.crimson.tree.SimpleElementFactory;
import org.apache.crimson.tree.XmlDocumentBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The servlet is its own SAX error handler and entity resolver for every template it parses.
 */
public class XmlTemplates extends HttpServlet implements ErrorHandler, EntityResolver {
	public final static int PAGE_SCOPE = 0;
	public final static int REQUEST_SCOPE = 1;
	public final static int SESSION_SCOPE = 2;
	public final static int APPLICATION_SCOPE = 3;

	/**
	 * Built once in the static block and shared by all instances; every template parse uses it so
	 * the mapped tags produce the custom node types.
	 */
	public static SimpleElementFactory xmlTemplatesElementFactory = null;
	/**
	 * Static cache from canonical template path to parsed XmlTemplate, shared by every servlet
	 * instance; entries are replaced on reparse and never removed.
	 */
	public static Hashtable xmlTemplates = new Hashtable();
	static DocumentBuilderFactory documentBuilderFactory = null;

	/**
	 * Gives the content type for the requested name unless getContentTypeFromServletContext is
	 * set; filled in init from the mime_types file in the directory.
	 */
	FileNameMap fileNameMap = null;

	String defaultTemplate = null;
	String directory = null;
	String transletPrefix = null;
	boolean getContentTypeFromServletContext = false;
	boolean useTranslets = false;
	boolean verbose = false;

	static {
		// Runs once when the class loads; it registers the tag-to-class mapping before any request
		// can parse a template.
		try {
			BeanContainer.prepare();

			xmlTemplatesElementFactory = new SimpleElementFactory();
			Hashtable useClass = new Hashtable();

			// Class.forName fails at class load if any mapped node class is absent, rather than at
			// first use.
			useClass.put("xml:container", Class.forName("FI.zentebex.xml.XmlTemplatesContainerElementNode"));
			useClass.put("xml:display", Class.forName("FI.zentebex.xml.XmlTemplatesDisplayElementNode"));
			useClass.put("xml:excludeIf", Class.forName("FI.zentebex.xml.XmlTemplatesExcludeIfElementNode"));
			useClass.put("xml:getProperty", Class.forName("FI.zentebex.xml.XmlTemplatesGetPropertyElementNode"));
			useClass.put("xml:includeIf", Class.forName("FI.zentebex.xml.XmlTemplatesIncludeIfElementNode"));
			useClass.put("xml:loop", Class.forName("FI.zentebex.xml.XmlTemplatesLoopElementNode"));
			useClass.put("xml:setProperty", Class.forName("FI.zentebex.xml.XmlTemplatesSetPropertyElementNode"));
			useClass.put("xml:useBean", Class.forName("FI.zentebex.xml.XmlTemplatesUseBeanElementNode"));
			xmlTemplatesElementFactory.addMapping(useClass, null);

			xmlTemplatesElementFactory.setDefaultNamespace("xml");

			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			documentBuilderFactory.setIgnoringElementContentWhitespace(false);
		}
		catch (Exception ex) {
			// Turning the failure into an Error makes the class initialization fail, so the
			// servlet cannot be loaded at all.
			throw new Error(ex.toString());
		}
	}

	/**
	 * Warnings and recoverable errors are logged only in verbose mode and otherwise ignored, so
	 * parsing continues.
	 */
	public void warning(SAXParseException sax_ex) {
		if (verbose) log(Support.stackTrace(sax_ex));
	}

	public void error(SAXParseException sax_ex) {
		if (verbose) log(Support.stackTrace(sax_ex));
	}

	/**
	 * Rethrowing stops the parse; service catches it as a SAXParseException and reports the
	 * position and file.
	 */
	public void fatalError(SAXParseException sax_ex) throws SAXParseException {
		throw sax_ex;
	}

	/* Resolves every external entity to empty content,
	 * so that no external file is fetched while parsing.
	 */
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new ByteArrayInputStream(new byte [0]));
	}

	/**
	 * Estimates the output size of a subtree: 3 for each element that is not a container node, 2
	 * plus the value length for each of its attributes, and the text length for counted text
	 * nodes, summed over children. For example, a plain element with attribute class="x" holding
	 * text "hi" gives 3 + (2 + 1) + 2 = 8. It also changes the DOM by trimming leading white
	 * space, so it must run before the template is written.
	 */
	public static int countChars(Node node) {
		if (node == null) return 0;
		int charCount = 0;

		if (node instanceof Text) {
			String text = node.getNodeValue();
			if (text != null) {
				// Text that starts with white space and is a first child, or follows a container
				// that is not a display node, is trimmed and adds nothing to the count; the &&
				// binds tighter than ||, so the null-sibling case skips the container test.
				if (text.length() > 0 && Character.isWhitespace(text.charAt(0)) && (node.getPreviousSibling() instanceof XmlTemplatesContainerElementNode
				 && !(node.getPreviousSibling() instanceof XmlTemplatesDisplayElementNode) || node.getPreviousSibling() == null)) {
					// Index 0 is already known to be white space; the loop skips the rest, and
					// all-white-space text becomes "".
					int start = 1;
					// Remove leading white space
					int length = text.length();
					for (; start < length && Character.isWhitespace(text.charAt(start)); ++start)
						;
					node.setNodeValue(text.substring(start));
				}
				else charCount += text.length();
			}
		}
		else if (node instanceof Element && !(node instanceof XmlTemplatesContainerElementNode)) {
			// Container nodes, including display and getProperty, contribute no markup of their
			// own, only their children.
			charCount += 3;
			NamedNodeMap attributes = node.getAttributes();
			if (attributes != null) {
				int j = attributes.getLength();
				for (int i = 0; i < j; ++i) {
					charCount += 2;
					String value = attributes.item(i).getNodeValue();
					if (value != null) charCount += value.length();
				}
			}
		}

		NodeList child_nodes = node.getChildNodes();
		if (child_nodes != null) {
			int j = child_nodes.getLength();
			for (int i = 0; i < j; ++i) {
				charCount += countChars(child_nodes.item(i));
			}
		}

		// A loop node keeps its subtree total in its own charCount and reports 0, so enclosing
		// totals leave out loop contents.
		if (node instanceof XmlTemplatesLoopElementNode) {
			((XmlTemplatesLoopElementNode)node).charCount = charCount;
			return 0;
		}
		else return charCount;
	}

	/**
	 * Only names containing ':' may appear besides the six known parameters; any other name fails
	 * init. The boolean flags can only be switched on, so a false value leaves the default.
	 * 'directory' is required, and 'defaultTemplate', if present, is trimmed and must not be
	 * empty.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		Exception ex = null;
		try {
			// Get parameters
			Enumeration parameterNames = config.getInitParameterNames();
			while (parameterNames.hasMoreElements()) {
				String parameterName = (String)parameterNames.nextElement();
				String parameterValue = config.getInitParameter(parameterName);

				if (parameterName.equals("directory")) {
					directory = Support.decode(parameterValue);
					continue;
				}

				if (parameterName.equals("defaultTemplate")) {
					defaultTemplate = Support.decode(parameterValue);
					continue;
				}

				if (parameterName.equals("verbose")) {
					if (Support.isTrue(parameterValue, "verbose")) verbose = true;
					continue;
				}

				if (parameterName.equals("getContentTypeFromServletContext")) {
					if (Support.isTrue(parameterValue, "getContentTypeFromServletContext")) getContentTypeFromServletContext = true;
					continue;
				}

				if (parameterName.equals("transletPrefix")) {
					transletPrefix = parameterValue;
					continue;
				}

				if (parameterName.equals("useTranslets")) {
					if (Support.isTrue(parameterValue, "useTranslets")) useTranslets = true;
					continue;
				}

				// Names containing ':' are accepted here and ignored.
				if (parameterName.indexOf(':') == -1) throw new ServletException("Unknown initialization parameter " + parameterName);
			}
			if (defaultTemplate != null) {
				defaultTemplate = defaultTemplate.trim();
				if (defaultTemplate.equals("")) throw new ServletException("Parameter 'defaultTemplate' is empty");
			}

			// Checked after the loop because parameters arrive in any order.
			if (directory == null) throw new ServletException("Parameter 'directory' is not specified");

			ServletContext context = config.getServletContext();
			// Set verbosity from servlet context if it is on
			if (context.getAttribute("FI.zentebex.server.W3Context/verbose") == Boolean.TRUE) verbose = true;

			fileNameMap = Support.readMimeMap(new File(directory, "mime_types").getCanonicalPath(), null);
		}
		catch (IOException ioe) { ex = ioe; }
		catch (ParseException pe) { ex = pe; }
		if (ex != null) {
			// IO and parse failures, including reading mime_types, fail init with the stack trace
			// as the message.
			throw new ServletException(Support.stackTrace(ex));
		}

		if (!useTranslets) return;
	}

	/**
	 * Per request, it resolves the template, ensures a current parse is cached, sets headers, and
	 * writes the document. It always closes the request's bean container.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// Get template file name
		String templateFileName = req.getPathInfo();
		// The trimmed path info is used unless it is blank or "/"; otherwise "/" + defaultTemplate
		// is used. For example, a null path info with defaultTemplate "index.wml" gives
		// "/index.wml". Because init rejects an empty default, the second branch fails only when
		// no default is set.
		if (!(templateFileName != null
		 && !(templateFileName = templateFileName.trim()).equals("")
		 && !templateFileName.equals("/")
		 || defaultTemplate != null
		 && !(templateFileName = "/" + defaultTemplate).equals("/"))) throw new ServletException("Template name not specified");

		// Get reference to parsed XmlTemplates
		String xmlTemplatesFileName = templateFileName;
		// In translet mode the template source is the .xml sibling of the requested name:
		// "/news.wml" becomes "/news.xml". A name with no dot becomes just "xml", because
		// lastIndexOf returns -1 and the substring is empty.
		if (useTranslets) xmlTemplatesFileName = xmlTemplatesFileName.substring(0, xmlTemplatesFileName.lastIndexOf('.')+1) + "xml";
		File xmlTemplatesFile = new File(directory, xmlTemplatesFileName);
		// A name that leads out of the template directory is not found there.
		if (!xmlTemplatesFile.getCanonicalPath().startsWith(new File(directory).getCanonicalPath() + File.separator)) throw new FileNotFoundException(xmlTemplatesFileName);
		// Keying by canonical path makes different spellings of one file share a single cache
		// entry.
		XmlTemplate xmlTemplate = (XmlTemplate)xmlTemplates.get(xmlTemplatesFile.getCanonicalPath());

		// Read and parse XmlTemplates if it is not read yet or file has been updated
		if (xmlTemplate == null
		 || xmlTemplate.lastModified < xmlTemplatesFile.lastModified()) {
			// Parse failures leave the cache untouched, so the next request tries parsing again.
			Throwable ex2 = null;
			try {
				if (verbose) log("Parsing file " + xmlTemplatesFile.getCanonicalPath());
				// The system id is set to the request URI, so parse error reports show the URI as
				// systemId.
				InputSource inputSource = Resolver.createInputSource(xmlTemplatesFile);
				inputSource.setSystemId(req.getRequestURI());

				// A new reader and builder are made for each parse, and they share no state across
				// requests; the builder takes the custom element factory, and this servlet empties
				// every external entity.
				XMLReader xmlTemplatesXmlReader = XMLReaderFactory.createXMLReader();
				XmlDocumentBuilder xmlDocumentBuilder = new XmlDocumentBuilder();
				xmlTemplatesXmlReader.setContentHandler(xmlDocumentBuilder);
				xmlTemplatesXmlReader.setErrorHandler(this);
				xmlTemplatesXmlReader.setEntityResolver(this);
				xmlDocumentBuilder.setElementFactory(xmlTemplatesElementFactory);
				xmlDocumentBuilder.setIgnoringLexicalInfo(false);
				xmlDocumentBuilder.setDisableNamespaces(false);
				xmlTemplatesXmlReader.parse(inputSource);

				xmlTemplate = new XmlTemplate(xmlDocumentBuilder.getDocument(), xmlTemplatesFile.lastModified());
				// Counted once per parse and cached with the template; every write context starts
				// from this total.
				xmlTemplate.charCount = countChars(xmlTemplate.xmlDocument.getDocumentElement());
			}
			catch (SAXException sax_ex) {
				// Both branches throw, giving a parse exception its column, line, ids and file
				// path, and appending any wrapped exception's trace.
				Exception ex = sax_ex.getException();
				ex2 = sax_ex;
				if (sax_ex instanceof SAXParseException) {
					throw new ServletException(
							Support.stackTrace(sax_ex)
							+ "column = " + ((SAXParseException)sax_ex).getColumnNumber() + ", line = " + ((SAXParseException)sax_ex).getLineNumber() + ", publicId = " + ((SAXParseException)sax_ex).getPublicId() + ", systemId = " + ((SAXParseException)sax_ex).getSystemId() + ", file = " + xmlTemplatesFile.getCanonicalPath() + '\n'
							+ (ex != null ? Support.stackTrace(ex) : ""));
				}
				else throw new ServletException(Support.stackTrace(ex2)
						+ (ex != null ? Support.stackTrace(ex) : ""));
			}
			if (ex2 != null) throw new ServletException(Support.stackTrace(ex2));
			// Stored only after a successful parse and count.
			xmlTemplates.put(xmlTemplatesFile.getCanonicalPath(), xmlTemplate);
		}

		// A new container per request holds request-lived beans; the finally block closes it on
		// every path, including the redirect return.
		BeanContainer beanContainer = new BeanContainer();

		try {
			// If neither source knows the name, "content/unknown" is sent.
			String contentType = getContentTypeFromServletContext? getServletConfig().getServletContext().getMimeType(templateFileName) : fileNameMap.getContentTypeFor(templateFileName);
			res.setStatus(HttpServletResponse.SC_OK);
			res.setContentType(contentType != null? contentType : "content/unknown");
			// Output is built per request from beans, so caches are told not to keep it.
			res.setHeader("Cache-Control", "no-cache");
			res.setHeader("Pragma", "no-cache");

			// The lowercased text after the last dot, e.g. "/Page.WML" gives "wml"; it picks
			// translet mode and is passed to the write context, where getProperty applies
			// charLimit only for "wml".
			String suffix = templateFileName.substring(templateFileName.lastIndexOf('.')+1).toLowerCase();
			// Any suffix except xml is produced by a translet fed with the template's XML output.
			if (useTranslets && !suffix.equals("xml")) {
				if (verbose) log("Transforming file " + xmlTemplatesFile.getCanonicalPath());

				TransformerFactory transformerFactory = new TransformerFactoryImpl();
				// The translet is named from the prefix, '2' and the suffix: prefix "news" with
				// suffix "wml" gives "news2wml".
				transformerFactory.setAttribute("translet-name", transletPrefix + '2' + suffix);
				transformerFactory.setAttribute("destination-directory", directory);

				Transformer transformer = transformerFactory.newTemplates(null).newTransformer();
				// This thread writes the template into the pipe while the transformer thread reads
				// it, because piped streams used from one thread can deadlock once the buffer
				// fills.
				PipedOutputStream poi = new PipedOutputStream();
				PipedInputStream pii = new PipedInputStream(poi);
				// All four container slots refer to the request's container, except the last,
				// which is the shared BeanContainer.instance.
				XmlTemplatesWriteContext context = new XmlTemplatesWriteContext(new OutputStreamWriter(poi), new BeanContainer [] { beanContainer, beanContainer, beanContainer, BeanContainer.instance }, req, this, suffix, xmlTemplate.charCount);
				Resolver.createInputSource("text/xml;charset=iso-8859-1", pii, false, "http").setSystemId(req.getRequestURI());

				new DOMImplementationImpl();
				XMLReader xr = XMLReaderFactory.createXMLReader();
				xr.setContentHandler(new XmlDocumentBuilder());
				xr.setErrorHandler(this);
				xr.setEntityResolver(this);

				TransformerThread transletThread = new TransformerThread(transformer, new StreamSource(pii), new StreamResult(res.getOutputStream()));
				transletThread.start();

				try {
					xmlTemplate.xmlDocument.writeXml(context);
				}
				finally {
					// Closing ends the pipe so the transformer sees end of input, also when writing
					// fails. Join before reading its exception.
					context.getWriter().close();
					transletThread.join();
				}
				// A transformer failure, seen only after the join, goes to the catch below like
				// any other failure.
				if (transletThread.ex != null) throw transletThread.ex;
			}
			else {
				// Without a translet, the template is written straight to the response writer.
				XmlTemplatesWriteContext context = new XmlTemplatesWriteContext(res.getWriter(), new BeanContainer [] { beanContainer, beanContainer, beanContainer, BeanContainer.instance }, req, this, suffix, xmlTemplate.charCount);
				// Process every element of parsed XmlTemplates
				if (contentType != null && ((contentType = Support.getParameters(contentType, null).toLowerCase()).startsWith("text/vnd.wap.")
				 || contentType.equals("text/xml"))) {
					// WML Cards must be in root element
					xmlTemplate.xmlDocument.writeXml(context);
				}
				else xmlTemplate.xmlDocument.writeChildrenXml(context);
				// Flushing sends the output on before logging the final count and closing the
				// beans.
				context.getWriter().flush();
				if (verbose) log("charCount=" + context.charCount);
			}
		}
		catch (Exception ex) {
			// Any tag may throw RedirectException, which becomes a redirect to its location
			// instead of an error page.
			if (ex instanceof RedirectException) {
				res.sendRedirect(((RedirectException)ex).getLocation());
				return;
			}
			log(Support.stackTrace(ex));
			// Reset drops the buffered output and the headers set above; the servlet API allows it
			// only while the response is uncommitted.
			res.reset();
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			res.setContentType("text/html");
			PrintWriter out = res.getWriter();

			out.print(Support.htmlString(Support.stackTrace(ex)));
			out.close();
		}
		finally {
			beanContainer.close();
		}
	}

	public String getServletInfo() {
		return getClass().getName();
	}
}
