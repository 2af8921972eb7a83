package FI.zentebex.protocol.file;

import FI.zentebex.OwnFileURLConnection;

import java.io.File;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * <code>Handler</code> for local file resources.
 *
 */
public class Handler extends FI.zentebex.protocol.ftp.Handler {

	/**
	 * Returns a URL-connection for the local file system.
	 *
	 * @param url The URL for which the connection is to be opened.
	 *
	 * @return A <code>URLconnection</code>.
	 */

	public URLConnection openConnection (URL url) {
		return new OwnFileURLConnection (url);
	}

	/**
	 * The proxy is ignored, because local files are always opened directly.
	 */
	public URLConnection openConnection (URL url, Proxy proxy) {
		return new OwnFileURLConnection (url);
	}

	protected void parseURL (URL url, String spec, int start, int limit) {

		// Collapse trailing separators to a single one
		int end;
		// Example: spec "file:/a/b//" has limit 11; end stops at 9 after 'b', so limit becomes 10
		// and "file:/a/b/" is parsed.
		for (end = limit; end > 0 && (spec.charAt (end - 1) == File.separatorChar || spec.charAt (end - 1) == '/'); end--);
		if (end < limit)
			limit = end + 1;
		// The ftp Handler's parsing lowercases the protocol and host and normalizes the path.
		super.parseURL (url, spec, start, limit);
	}
}
