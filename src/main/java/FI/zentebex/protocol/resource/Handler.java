package FI.zentebex.protocol.resource;

import FI.zentebex.OwnResourceURLConnection;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for local resources.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns a URL-connection for local resources.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		// Each call creates a new connection; everything else is inherited from the ftp Handler.
		return new OwnResourceURLConnection (url);
	}
}
