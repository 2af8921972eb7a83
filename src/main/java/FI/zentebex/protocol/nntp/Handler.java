package FI.zentebex.protocol.nntp;

import FI.zentebex.OwnNntpURLConnection;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for NNTP-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns a NNTP URL-connection for a given URL.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		// The news Handler inherits this, so NEWS URLs also get an OwnNntpURLConnection.
		return new OwnNntpURLConnection (url);
	}
}
