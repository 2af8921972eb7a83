package FI.zentebex.protocol.http;

import FI.zentebex.OwnHttpURLConnection;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for HTTP-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns an HTTP URL-connection for a given URL.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		// The https Handler inherits this, so HTTPS URLs also get an OwnHttpURLConnection.
		return new OwnHttpURLConnection (url);
	}
}
