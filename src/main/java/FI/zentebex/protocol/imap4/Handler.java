package FI.zentebex.protocol.imap4;

import FI.zentebex.OwnImap4URLConnection;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for IMAP4-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns an IMAP4 URL-connection for a given URL.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		// The imap4s Handler inherits this, so IMAP4S URLs also get an OwnImap4URLConnection.
		return new OwnImap4URLConnection (url);
	}
}
