package FI.zentebex.protocol.smtp;

import FI.zentebex.OwnSmtpURLConnection;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for SMTP-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns an SMTP URL-connection for a given URL.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		// The mailto and smailto Handlers inherit this, so both get an OwnSmtpURLConnection.
		return new OwnSmtpURLConnection (url);
	}
}
