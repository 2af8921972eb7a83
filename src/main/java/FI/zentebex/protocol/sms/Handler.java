package FI.zentebex.protocol.sms;

import FI.zentebex.OwnSmsURLConnection;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for SMS short message service.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns a URL-connection for short messages.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		// Everything except the connection type, including URL parsing, is inherited from the ftp
		// Handler.
		return new OwnSmsURLConnection (url);
	}
}
