package FI.zentebex;

import java.io.IOException;

/** <tt>IOException</tt> that tells some login credentials are needed.
*/
public class LoginException extends IOException {

	static final long serialVersionUID = 0;

	/** Domain whose credentials are needed.
	@serial	*/
	String domain;

/** Constructs new <tt>LoginException</tt>.
	@param s	error message
	@param domain	needed domain
*/
	public LoginException(String s, String domain) {
		super(s);
		// The domain is stored as given, possibly null, for whoever catches this exception.
		this.domain = domain;
	}

	/** Accesses locally remembered <tt>domain</tt>.
	@return				stored domain
	*/
	public String getDomain() {
		return domain;
	}
}
