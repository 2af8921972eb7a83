package FI.zentebex.protocol.pop3;

import FI.zentebex.OwnPop3URLConnection;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for POP3-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns a POP3 URL-connection for a given URL.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		// The pop3s Handler inherits this, so POP3S URLs also get an OwnPop3URLConnection.
		return new OwnPop3URLConnection (url);
	}
}
