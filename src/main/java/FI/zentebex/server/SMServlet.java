package FI.zentebex.server;

import FI.zentebex.CellularSocket;
import FI.zentebex.OwnSmsURLConnection;
import FI.zentebex.OwnURLConnection;
import FI.zentebex.common.ConvertInputStream;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;
import FI.zentebex.common.URLDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*	Servlet to send short messages
*
*	SMServlet can take an optional initiation parameter (<code>msisdn</code>) as
*	a default address to bind. Without an explicit binding parameter the
*	<code>sms.fromaddr</code> system property is used.
*/
public class SMServlet extends HttpServlet {

	/* ----- Basic class servlet details --------------------------------------------------------------------------- */

	static final long serialVersionUID = 0L;

	private ResourceBundle messages;
	private String msisdn;
	private String datagramType;

	/* ----- Servlet methods --------------------------------------------------------------------------------------- */

	/**
	* Initialize the Servlet
	*/
	public void init(ServletConfig config) throws ServletException {

		super.init(config);

		messages = OwnURLConnection.getMessages("FI.zentebex.server.resources.Messages");
		// MSISDN to bind
		msisdn = getInitParameter("msisdn");
		if (msisdn == null) msisdn = System.getProperty("sms.fromaddr");
		if (msisdn == null) throw new ServletException("msisdn to bind not specified");
		// Check for selected datagram type
		datagramType = config.getInitParameter("datagramType");
		if (datagramType == null) datagramType = "inet";
		else {
			datagramType = datagramType.toLowerCase();
			if (!datagramType.equals("cimd") && !datagramType.equals("nbs") &&
					!datagramType.equals("mobile") && !datagramType.equals("inet"))
				throw new ServletException("Unknown datagram type " + datagramType);
		}

		// Max number of plain messages
		String value = config.getInitParameter("maxPlainMessages");
		if (value != null) CellularSocket.setMaxPlainMsgs(Integer.parseInt(value));
		// Max number of NBS messages
		value = config.getInitParameter("maxNbsMessages");
		if (value != null) CellularSocket.setMaxNbsMsgs(Integer.parseInt(value));
	}

	/**
	* Return form for sending data
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Resolve the character encoding of the page
		String charset = null;
		String value = response.getCharacterEncoding();
		if (value != null) charset = Support.getCharacterEncoding(value);

		String number = Support.getParameterValue(request.getParameterValues("number"));
		if (number == null) number = "";
		// Resolve whether the client is a mobile
		boolean mobile;
		String agent = request.getHeader("user-agent");
		mobile = (agent != null && agent.trim().equalsIgnoreCase("mobile")) ||
				request.getParameterValues("mobile") != null;

		// Prepare the page
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		Support.writeBytes(page, "<html><head><title>" + Support.htmlString(messages.getString("sendShortMessage")) +
				"</title></head><body>\n", charset);
		Support.writeBytes(page, "<h1>" + Support.htmlString(messages.getString("sendShortMessage")) + "</h1>\n", charset);
		Support.writeBytes(page, "<form action=\"" + request.getServletPath() + "\" enctype=\"multipart/form-data\" method=post>\n", charset);
		Support.writeBytes(page, "<input name=nbs type=checkbox " + (request.getParameterValues("nbs") != null ? "checked" : "") + ">" + Support.htmlString(messages.getString("includeNBSHeaders")) + "<br>\n", charset);

		if (!mobile) {
			// Reset form
			Support.writeBytes(page, "<input type=reset value=\"" + Support.htmlString(messages.getString("defaults")) + "\">\n", charset);
			// Get new
			Support.writeBytes(page, "<input name=new type=submit value=\"" + Support.htmlString(messages.getString("getNewForm")) + "\">\n", charset);
		}
		Support.writeBytes(page, "<input type=submit value=\"" + Support.htmlString(messages.getString("sendShortMessage")) + "\">\n", charset);
		Support.writeBytes(page, "<table>\n", charset);
		Support.writeBytes(page, "<tr><th>" + Support.htmlString(messages.getString("phoneNumber(s)")) + "</th><td><input name=number type=text value=\"" + Support.htmlString(number) + "\" size=55 maxlength=275></td></tr>\n", charset);
		Support.writeBytes(page, "<tr><th>" + Support.htmlString(messages.getString("textFile")) + "</th><td><input name=file type=file accept=\"*/*\" size=55 maxlength=275></td></tr>\n", charset);
		Support.writeBytes(page, "</table>\n", charset);
		Support.writeBytes(page, "<textarea name=text rows=20 cols=66 wrap=hard></textarea><br>\n", charset);
		Support.writeBytes(page, "</form></body></html>", charset);

		// Send the response
		response.setContentLength(page.size());
		response.setContentType("text/html");
		page.writeTo(response.getOutputStream());
	}

	/**
	* Handle a head-request
	*/
	public void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException { doGet(request, response); }

	/**
	* Open a connection to the number given in the fields, or send an error if the number is missing
	*/
	OwnSmsURLConnection getSMConnection(HttpServletResponse response, Map<String, String> fields) throws IOException, MalformedURLException {
		OwnSmsURLConnection connection = null;

		String value = fields.get("number");
		if (value == null || (value = value.trim()).equals("")) {
			response.sendError(HttpServletResponse.SC_OK, messages.getString("phoneNumberMissing"));
		} else {
			connection = new OwnSmsURLConnection(new URL("sms:" + value + "/ascii/" + datagramType + "/" + (fields.containsKey("nbs") ? "nbs" : "plain") + "/" + msisdn));
		}
		return connection;
	}

	/**
	* Sends the posted text as short messages. After success sends a response message to HTTP client
	*/
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		Map<String, String> fields = new HashMap<String, String>();
		Map<String, String> params = new HashMap<String, String>();

		String mimeType = Support.getParameters(request.getContentType(), params).toLowerCase();
		InputStream in = request.getInputStream();
		OwnSmsURLConnection connection = null;

		try {
			// Read in contents
			if (mimeType.equals("multipart/form-data")) {
				// Try to find a valid boundary
				String boundary = params.get("boundary");
				if (boundary != null) boundary = "--" + boundary;
				else if ((boundary = request.getHeader("boundary")) == null)
					throw new ServletException("Missing boundary");

				int ch;
				// Skip everything before the first boundary
				InputStream tin = new ConvertInputStream(in, boundary, "\r", true, true);
				while ((ch = tin.read()) != -1) ;
				// In every other part find the next boundary
				String endBoundary = "\r\n" + boundary;
				OutputStream out = null;

				StringBuffer buffer = new StringBuffer();
				byte buf[] = new byte[Support.bufferLength];
				while (((ch = in.read()) != '-' || (ch = in.read()) != '-')) {

					// Skip the rest of the boundary line
					while (ch != -1 && ch != '\n') ch = in.read();
					if (ch == -1) break;

					// Read the headers
					tin = new ConvertInputStream(in, endBoundary, false, true);

					HeaderList headers;
					try { headers = new HeaderList(tin);
					} catch (ParseException pe) { throw new ServletException(pe.toString()); }
					String value = headers.getHeaderValue("content-disposition");
					if (value == null) throw new ServletException("Missing content-disposition");

					// Make sure this is a "multipart/form-data"-element
					Map<String, String> values;
					Support.getParameters(value, values = new HashMap<String, String>(), true);
					String name = values.get("name");
					if (name == null) throw new ServletException("Missing name in content-disposition");

					if (!name.equals("file") && !name.equals("text")) {
						// Get value
						while ((ch = tin.read()) != -1) buffer.append((char)ch);
						// Store all the fields
						fields.put(name, buffer.toString());
						buffer.setLength(0);
					} else {

						// The connection is opened at the first part with data to send
						if (out == null) {
							// Skip a file field without a file name, or any data if 'GET NEW'-operation was requested
							if (name.equals("file") && ((value = values.get("filename")) == null ||
									value.trim().equals("")) || fields.containsKey("new")) {
								// Make sure all data is read
								while (tin.read(buf) > 0);
								continue;
							}

							// Resolve the destination address
							connection = getSMConnection(response, fields);
							if (connection == null) return;
							connection.setServletContext(getServletConfig().getServletContext());
							out = connection.getOutputStream();
						}

						InputStream textIn = Support.getTextInputStream(tin);
						while ((ch = textIn.read(buf)) > 0) out.write(buf, 0, ch);
					}
				}
			} else {

				// Read in the URL-encoded fields
				URLDecoder decoder = new URLDecoder(true);
				String buffer;
				do {
					buffer = new String(decoder.decodeStream(in), "UTF-8");
					if (decoder.c == '=') {

						if (buffer.equals("text")) {
							// If 'GET NEW'-operation was requested
							if (fields.containsKey("new")) {
								break;
							} else {
								connection = getSMConnection(response, fields);
								if (connection == null) return;
								connection.setServletContext(getServletConfig().getServletContext());
								decoder.decodeStream(in, connection.getOutputStream());
							}
						}

						// Read the field's value
						String value = new String(decoder.decodeStream(in), "UTF-8");
						if (decoder.c == '&') fields.put(buffer, value);
						else break;

					} else break;
				} while (true);
			}
			if (connection != null) {
				response.sendError(HttpServletResponse.SC_OK, messages.getString("shortMessageSent"));
			} else {
				// In case of invalid action redirect back to form
				if (fields.containsKey("new")) {
					Iterator<Map.Entry<String, String>> i = fields.entrySet().iterator();
					StringBuffer buffer = new StringBuffer();
					while (i.hasNext()) {
						Map.Entry<String, String> entry = i.next();
						String name = entry.getKey();
						String value = entry.getValue();
						if (!name.equals("new")) {
							if (buffer.length() > 0) buffer.append('&');
							buffer.append(name + "=" + URLEncoder.encode(value, "8859_1"));
						}
					}
					response.sendRedirect(request.getRequestURI() + "?" + buffer.toString());
				} else {
					response.sendError(HttpServletResponse.SC_OK, messages.getString("invalidFormContents"));
				}
			}
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
