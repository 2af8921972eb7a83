/*
 * Sends a message to one or more cellular addresses named in the URL path. It either relays the
 * request through an HTTP proxy or opens one CellularSocket per address and joins their output
 * streams into one CloneOutputStream. The static proxy settings and the default sender apply to
 * every connection. getOutputStream parses the path and chooses sender, datagram type, coding and
 * port. A later getInputStream then yields the proxy's response in proxy mode, or else no stream
 * and a 204 status. close shuts the per-address sockets before the parent cleanup.
 */
package FI.zentebex;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.StringTokenizer;

public class OwnSmsURLConnection extends OwnURLConnection
{
	/**
	 * When true, open connects to proxyHost:proxyPort, and getOutputStream sends the request
	 * header fields there instead of opening cellular sockets.
	 */
	public	static boolean	useProxy =
					false;
	public	static String	proxyHost =
					null;
	public	static int	proxyPort =
					80;

	/**
	 * Default sender, used only when neither the path nor a "from" request property gives one. The
	 * sms.fromaddr system property comes after it.
	 */
	public	static String	fromAddr =
					null;

	/**
	 * Constructor
	 * @param url	Object specifying resource
	 */
	public	OwnSmsURLConnection
			(URL url)
	{
		super(url);
	}

	/**
	 * One socket per address from the path. getOutputStream fills the array and close releases it.
	 */
	CellularSocket[]	cellulars = null;

	/**
	 * Open if not already open.
	 * @exception IOException	On IO errors.
	 */
	public	void
			open
			()
		throws
			IOException
	{
		// Without a proxy nothing is opened here; the cellular sockets are created in
		// getOutputStream. An existing networkClient means the proxy is already connected, so a
		// repeated open does nothing.
		if (useProxy) {
			if (networkClient != null)
				return;
			proxyConnect(proxyHost, proxyPort);
		}
	}

	/**
	 * Close.
	 */
	public	void
			close
			()
	{
		if (cellulars != null) {
			for (int i = 0; i < cellulars.length; i++) {
				// Slots stay null when getOutputStream stopped before reaching them, for example
				// on a non-numeric port.
				if (cellulars[i] == null)
					continue;

				// A failure closing one socket is ignored, so the remaining sockets are still
				// closed.
				try {
					cellulars[i].close();
				} catch (IOException ignore) {
				}
			}

			// The array is cleared, so a second close skips the socket loop.
			cellulars = null;
		}
		super.close();
	}

	/**
	 * Connect to endpoint.
	 * @exception IOException	On IO errors.
	 */
	public	void
			connect
			()
		throws
			IOException
	{
		open();
	}

	/**
	 * Return inputstream.
	 * @return InputStream object
	 * @exception IOException	On IO errors.
	 */
	public	InputStream
			getInputStream()
		throws
			IOException
	{
		// After the first call the same stream is returned again, which may be null.
		if (inputDone == true)
			return in;

		if (doOutput == true) {
			// Marking input done and disabling caches makes every later call take the early return
			// above.
			closeStreams();
			inputDone = true;
			useCaches = false;

			if (useProxy) {
				// In proxy mode the response is read from the proxy's serverInput. Without a prior
				// connect, networkClient is null and this throws.
				if (networkClient == null)
					throw new IOException("Not connected");
				in = networkClient.serverInput;
				checkInput();
				return in;
			}

			// Direct cellular sending has no response body, so a 204 status line is recorded in
			// headerFields and the stream is null.
			mayKeepAlive = true;
			headerFields = new HeaderList();
			headerFields.append(new Header("", "HTTP/1.1 204"));
			in = null;
			return null;
		}

		// Without prior output the request is handled as a plain read by the parent class.
		setRequestMethod();

		setRequestFields();

		return super.getInputStream();
	}

	/**
	 * Return outputstream.
	 * @return OutputStream object
	 * @exception IOException	On IO errors.
	 */
	public	OutputStream
			getOutputStream
			()
		throws
			IOException
	{
		connect();
		doOutput = true;
		setRequestMethod();
		setRequestFields();

		if (useProxy) {
			// In proxy mode the header fields go to the proxy first, and the body is then written
			// straight to the proxy's stream.
			Support.sendMessage(networkClient.serverOutput, requestHeaderFields);
			return networkClient.serverOutput;
		}

		// path: addresses/coding/datagram type/mode/from-address
		String		addrs = null;
		String		codingSpec = null;
		String		datagramSpec = null;
		String		modeSpec = null;
		String		fromSpec = null;
		// Fields are split on '/'. StringTokenizer skips empty fields, so a leading '/' does no
		// harm, but "a//b" moves b into the coding slot. For example, "111,222:5000/binary" gives
		// two addresses, coding "binary", and nulls for the rest.
		StringTokenizer	fieldTokens = new StringTokenizer(path, "/");
		if (fieldTokens.hasMoreTokens() == true) {
			addrs = fieldTokens.nextToken().trim();
			if (fieldTokens.hasMoreTokens() == true) {
				codingSpec = fieldTokens.nextToken().trim().toLowerCase();
				if (fieldTokens.hasMoreTokens() == true) {
					datagramSpec = fieldTokens.nextToken().trim().toLowerCase();
					if (fieldTokens.hasMoreTokens() == true) {
						modeSpec = fieldTokens.nextToken().trim().toLowerCase();
						if (fieldTokens.hasMoreTokens() == true)
							fromSpec = fieldTokens.nextToken().trim();
					}
				}
			}
		}

		String	from = fromSpec;
		// The sender is taken from the first of these that is set: the path field, the "from"
		// request property, the static fromAddr, then the sms.fromaddr system property.
		if	(		from == null
					&&
					(from = getRequestProperty("from")) == null
					&&
					(from = fromAddr) == null	) {

			from = System.getProperty("sms.fromaddr");
		}
		if (from == null)
			throw new IOException("From-address not specified");

		// From here on this local variable hides the static fromAddr. The bytes come from the
		// platform default charset.
		byte[]	fromAddr =
				from.getBytes();

		// Mapping, case-insensitive: absent, "udp" or "inet" (SMServlet's name) gives 0, "nbs" 1, "cimd" 2, "mobile" 3. Any
		// other word is rejected.
		int	datagramType = CellularSocket.UDP;
		if	(datagramSpec != null) {
			if (datagramSpec.equals("cimd")) {
				datagramType = CellularSocket.CIMD;
			} else if (datagramSpec.equals("nbs")) {
				datagramType = CellularSocket.NBS;
			} else if (datagramSpec.equals("mobile")) {
				datagramType = CellularSocket.MOBILE;
			} else if (datagramSpec.equals("udp") == false && datagramSpec.equals("inet") == false) {
				throw new IOException("Unknown datagram type "+datagramSpec);
			}
		}

		StringTokenizer	addrTokens = new StringTokenizer(addrs, ",");
		// countTokens sizes both arrays up front, and the loop fills index i in step with the
		// tokens.
		int		addrCount = addrTokens.countTokens();
		cellulars = new CellularSocket[addrCount];

		OutputStream[]	streams = new OutputStream[addrCount];

		// Mode "nbs" selects the TTML default port; any other mode, or none, selects the text
		// port.
		boolean	isNbs =
				modeSpec != null && modeSpec.equals("nbs");
		// Coding "binary" gives dataCoding 0; no coding, or any other word, gives 1.
		int	dataCoding =
				codingSpec != null	&&
					codingSpec.equals("binary") ?
						0 :
						1;

		int	defaultPort =
				isNbs ?
					CellularSocket.TTML_PORT :
					CellularSocket.TEXT_PORT;

		int	i;
		for	(i = 0; addrTokens.hasMoreTokens() ; i++) {
			String	addrStr =
					addrTokens.nextToken().trim();
			int	addrPort;
			int	separator =
					addrStr.indexOf(':');
			// An address may carry its own port after ':'. For example, "222:5000" gives address
			// 222 and port 5000; otherwise the default port is used. A non-numeric port throws
			// NumberFormatException and leaves the later slots null.
			if (separator != -1) {
				addrPort =
					Integer.parseInt(addrStr.substring(separator+1).trim());
				addrStr =
					addrStr.substring(0, separator).trim();
			} else {
				addrPort =
					defaultPort;
			}
			byte[]	toAddr =
					addrStr.getBytes();

			// The same port number is passed as both the source and the destination port.
			cellulars[i] = new CellularSocket
					(
					fromAddr,
					addrPort,
					toAddr,
					addrPort,
					dataCoding,
					isNbs,
					datagramType
					);
			streams[i] =
				cellulars[i].getOutputStream();
		}
		// The combined stream is kept in sink as well as returned to the caller.
		sink = new CloneOutputStream(streams);

		return sink;
	}

	/**
	 * Indicate proxy state
	 * @return true if proxy is currently used
	 */
	public	boolean
			usingProxy()
	{
		return useProxy;
	}

	/**
	 * Proxy host
	 * @return Hostname of current proxy
	 */
	public	String
			getProxyHost()
	{
		return proxyHost;
	}

	/**
	 * Proxy port
	 * @return Portnumber of current proxy
	 */
	public	int
			getProxyPort()
	{
		return proxyPort;
	}
}
