package FI.zentebex.protocol.gopher;

import FI.zentebex.OwnGopherURLConnection;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for GOPHER-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns a GOPHER URL-connection for a given URL.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		// Only the connection type differs from the ftp Handler; URL parsing is inherited from it.
		return new OwnGopherURLConnection (url);
	}
}
