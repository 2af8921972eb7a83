package FI.zentebex.protocol.wais;

import FI.zentebex.OwnWaisURLConnection;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for WAIS-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns a WAIS URL-connection for a given URL.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		// Each call creates a new connection; URL parsing comes from the ftp Handler.
		return new OwnWaisURLConnection (url);
	}
}
