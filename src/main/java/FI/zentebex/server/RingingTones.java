package FI.zentebex.server;

import FI.zentebex.OwnSmsURLConnection;
import FI.zentebex.OwnURLConnection;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*	Support for sending ringing tones to cell-phones
*/
public class RingingTones extends HttpServlet implements FilenameFilter, Comparator<String> {

	/* ----- Basic class servlet details --------------------------------------------------------------------------- */

	static final long serialVersionUID = 0l;

	private ResourceBundle messages;
	private String directory;
	private String msisdn;
	private Map<String, Tone> tones;
	private List<Tone> toneList;

	/** Map for conversion of note names to relative frequencies **/
	static Map<String, Integer> noteValues = new HashMap<String, Integer>();
	static {
		String[] names = {"P", "C", "CIS", "D", "DIS", "E", "F", "FIS", "G", "GIS", "A", "AIS", "H"};
		for (int i = 0; i < names.length; i++) noteValues.put(names[i], new Integer(i));

		noteValues.put("DES", noteValues.get("CIS"));
		noteValues.put("ES",  noteValues.get("DIS"));
		noteValues.put("GES", noteValues.get("FIS"));
		noteValues.put("AS",  noteValues.get("GIS"));
		noteValues.put("B",   noteValues.get("AIS"));
	}

	/* ----- Filename filter interface ----------------------------------------------------------------------------- */

	/**
	* Get tones only
	*/
	public boolean accept(File dir, String name) {
		return name.endsWith(".nfo");
	}

	/* ----- Collection interface ---------------------------------------------------------------------------------- */

	/**
	* Compare two strings in the order of their lower-case keys, which the search uses
	*/
	public int compare(String s1, String s2) { int c = s1.toLowerCase().compareTo(s2.toLowerCase()); return c != 0 ? c : s1.compareTo(s2); }

	/**
	* Class to store a tone descriptor
	*/
	class Tone implements Comparable<String> {
		String key;
		String name;
		String filename;
		Tone(String name, String filename) {
			this.name = name;
			this.filename = filename;
			this.key = name.toLowerCase();
		}
		public int compareTo(String require) {
			int size = require.length();
			if (key.length() > size) return key.substring(0, size).compareTo(require);
			else return key.compareTo(require);
		}
	}

	/* ----- Servlet methods --------------------------------------------------------------------------------------- */

	/**
	* Initialize the Servlet
	*/
	public void init(ServletConfig config) throws ServletException {

		super.init(config);
		messages = OwnURLConnection.getMessages("FI.zentebex.server.resources.Messages");
		// Directory where to read the ringing tones
		directory = config.getInitParameter("directory");
		if (directory == null) throw new ServletException("Parameter 'directory' not specified");

		// Check the directory
		if (!new File(directory).exists()) throw new ServletException("Specified directory " + directory + " doesn't exist");
		if (!directory.endsWith("/")) directory += "/";

		// MSISDN for binding and sending
		msisdn = getInitParameter("msisdn");
		if (msisdn == null) msisdn = System.getProperty("sms.fromaddr");
		if (msisdn == null) throw new ServletException("Parameter 'msisdn' not specified");

		try {

			// Ringing tones
			this.tones = new TreeMap<String, Tone>(this);
			String[] toneFiles = new File(directory).list(this);
			for (int i = 0; i < toneFiles.length; i++) {
				// Read the tone information
				File info = new File(directory, toneFiles[i]);
				// Required file with the real ringing tone
				String tonefile = toneFiles[i].substring(0, toneFiles[i].lastIndexOf('.') + 1) + "ota";
				File toneData = new File(directory, tonefile);
				// Make sure the OTA-format file exists
				if (!toneData.exists()) throw new ServletException("File " + tonefile + " doesn't exist");

				// Read the informative name of the ringing tone
				BufferedReader in = new BufferedReader(new FileReader(info));
				try {
					toneFiles[i] = in.readLine();
				} finally {
					in.close();
				}
			
				// Add the tone to the map
				this.tones.put(toneFiles[i], new Tone(toneFiles[i], tonefile));
			}
			this.toneList = new ArrayList<Tone>();
			for (Iterator<Tone> i = this.tones.values().iterator(); i.hasNext(); ) this.toneList.add(i.next());
		} catch (IOException e) {
			throw new ServletException(Support.stackTrace(e));
		}
	}

	/**
	* Send information in binary format according to given parameters
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Resolve the character encoding of the page
		String charset = null;
		String value = response.getCharacterEncoding();
		if (value != null) charset = Support.getCharacterEncoding(value);

		value = Support.getParameterValue(request.getParameterValues("name"));
		String name = value != null ? value.trim() : "";
		value = Support.getParameterValue(request.getParameterValues("number"));
		String number = value != null ? value.trim() : "";

		// Resolve whether the client is a mobile
		boolean mobile;
		String agent = request.getHeader("user-agent");
		mobile = (agent != null && agent.trim().equalsIgnoreCase("mobile")) ||
				request.getParameterValues("mobile") != null;
		// Use the remote address as the destination address
		if (mobile && number.equals("")) number = request.getRemoteAddr();

		// If there is no number or name specified or should do as new or get contents
		if ((number.equals("") || name.equals("")) && request.getParameterValues("go") == null ||
				request.getParameterValues("new") != null) {

			// Prepare the page
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			Support.writeBytes(page, "<html><head><title>" + messages.getString("ringingTones") +
					"</title></head><body>\n", charset);
			if (!mobile) Support.writeBytes(page, "<h1>"+messages.getString("ringingTones")+"</h1>", charset);
			Support.writeBytes(page, "<form action=\"" + request.getRequestURI() + "\" method=get>\n", charset);
			Support.writeBytes(page, "<input name=go type=hidden value=>\n", charset);
			Support.writeBytes(page, messages.getString("selectRingingTone")+"<br>\n", charset);
			Support.writeBytes(page, "<td><select name=name size=20>\n", charset);
			for (Iterator<Tone> i = this.tones.values().iterator(); i.hasNext(); ) {
				Tone sample = i.next();
				Support.writeBytes(page, "<option>" + sample.name + "\n", charset);
			}
			Support.writeBytes(page, "</select><br>\n", charset);

			if (!mobile) {
				// Reset form
				Support.writeBytes(page, "<input type=reset value=\"" + messages.getString("defaults") + "\">\n", charset);
				// Get new
				Support.writeBytes(page, "<input name=new type=submit value=\"" + messages.getString("getNewForm") + "\">\n", charset);
			}
			Support.writeBytes(page, "<input type=submit value=\"" + messages.getString("sendRingingTone") + "\">\n", charset);
			Support.writeBytes(page, "<table>\n", charset);
			Support.writeBytes(page, "<tr><th>" + messages.getString("phoneNumber") + "</th><td><input name=number type=text value=\"" + Support.htmlString(number) + "\" size=55 maxlength=275></td></tr>\n", charset);
			Support.writeBytes(page, "</table>\n", charset);
			Support.writeBytes(page, "</form></body></html>", charset);

			// Send the response
			response.setContentLength(page.size());
			response.setContentType("text/html");
			page.writeTo(response.getOutputStream());

		// There's everything needed to send the data, proceed
		} else {

			int index = Collections.binarySearch(toneList, name.toLowerCase());
			if (index >= 0) {

				OwnSmsURLConnection connection = new OwnSmsURLConnection(new URL("sms:" + number + ":5505/binary/nbs/nbs/" + msisdn));
				try {
					connection.setServletContext(getServletConfig().getServletContext());
					OutputStream out = connection.getOutputStream();
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(directory, toneList.get(index).filename)));

					try {
						int len;
						byte buffer[] = new byte[Support.bufferLength];
						while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
						out.flush();
					} finally {
						in.close();
					}
					response.sendError(HttpServletResponse.SC_OK, messages.getString("ringingToneSent"));
				} finally {
					connection.disconnect();
				}

			} else {
				throw new ServletException("Tone not found");
			}
		}
	}

	/**
	* Handle a head-request
	*/
	public void doHead(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException { doGet(request, response); }
}
