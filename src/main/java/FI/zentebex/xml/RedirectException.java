/*
 * IOException whose message is a redirect location; service answers it with an HTTP redirect.
 */
package FI.zentebex.xml;

import java.io.IOException;

public class RedirectException extends IOException {
	public RedirectException(String location) {
		super(location);
	}

	public String getLocation() {
		return getMessage();
	}
}
