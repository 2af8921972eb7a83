package FI.zentebex.protocol.ldap;

import FI.zentebex.OwnLdapURLConnection;

import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for LDAP-URLs.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns a URL-connection for the LDAP-protocol.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		// Everything except the connection type, including URL parsing, is inherited from the ftp
		// Handler.
		return new OwnLdapURLConnection (url);
	}
}
