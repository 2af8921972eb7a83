package FI.zentebex.protocol.ftp;

import FI.zentebex.OwnFtpURLConnection;
import FI.zentebex.OwnURLConnection;
import FI.zentebex.OwnURLStreamHandler;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for FTP-URLs, and the URL parsing of the other schemes' handlers.
 *
 */
public class Handler extends OwnURLStreamHandler {

	/**
	 * Returns an FTP URL-connection for a given URL.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		return new OwnFtpURLConnection (url);
	}

	protected void parseURL (URL url, String spec, int start, int limit) {
		super.parseURL (url, spec, start, limit);

		String protocol = url.getProtocol ();
		String host = url.getHost ();
		String file = url.getPath ();

		if (protocol != null)
			protocol = protocol.toLowerCase ();
		if (host != null)
			host = host.toLowerCase ();
		if (file != null)
			file = OwnURLConnection.normalize (file);

		// The URL is rebuilt with the protocol and host lowercased and the path normalized, while
		// port, authority, user info, query and ref are kept as parsed. Opaque forms such as
		// "mailto:a@b/subject" keep their path without a leading slash.
		super.setURL (url, protocol, host, url.getPort (), url.getAuthority (), url.getUserInfo (), file, url.getQuery (), url.getRef ());
	}
}
