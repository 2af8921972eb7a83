/*
 * SMTP client built on OwnTransferProtocolClient. On opening it greets the server with EHLO and
 * takes the mechanisms from the AUTH line of the reply, or falls back to HELO. login then runs a
 * SASL exchange in an inner handler. from, to and startMessage issue MAIL FROM, RCPT TO and DATA,
 * and the stream returned by startMessage ends the message with a dot line when closed. Every
 * command goes through issueCommand, which rejects line breaks and reads replies until the
 * expected code. The login handler reads the host and mechanisms fields that openServer sets, so
 * openServer must come before login.
 */
package FI.zentebex;

import FI.zentebex.common.BASE64Decoder;
import FI.zentebex.common.BASE64Encoder;
import FI.zentebex.common.ConvertOutputStream;
import FI.zentebex.common.Support;
import FI.zentebex.sasl.ClientFactory;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

public class OwnSmtpClient extends OwnTransferProtocolClient
{
	/**
	 * ClientFactory.initialize runs once, when the class loads, before any SASL client is created
	 * here.
	 */
	static
	{
		ClientFactory.initialize();
	}

	public static final boolean	DEBUG =
					false;

	public static final int	SMTP_PORT =
					25;
	public static final int	SMTP_SECURE_PORT =
					465;

	String	host;

	/**
	 * Mechanisms from the server's AUTH extension line. The field stays null when EHLO fails or
	 * its reply has no AUTH line.
	 */
	String[]	mechanisms =
				null;

	/**
	 * Supplies credentials to the SASL and JAAS callbacks and carries out the AUTH exchange as a
	 * privileged action. The constructor does all the work, so creating a handler performs the
	 * login.
	 */
	class
		LoginHandler
	implements
		CallbackHandler,
		PrivilegedAction<Object> {

		SaslClient	sasl =
					null;
		String		username =
					null;
		String		password =
					null;

		LoginHandler	(String user, String pass)
					throws
						GeneralSecurityException,
						IOException {

			username =
				user;
			password =
				pass;

			// The SASL client is picked from the server's mechanisms, with service "smtp" and the
			// host given to openServer. A null result means no mechanism could be used, and the
			// constructor returns without authenticating.
			sasl	=
				Sasl.createSaslClient
					(
					mechanisms,
					user,
					"smtp",
					host,
					new Hashtable<String,Object>(),
					this
					);

			if (sasl == null)
				return;

			Object	o;
			// For GSSAPI, a JAAS login under the "JaasSample" configuration runs first, and the
			// exchange then runs as the logged-in subject.
			if (sasl.getMechanismName().equals("GSSAPI")) {
				LoginContext	context =
						new LoginContext("JaasSample", this);
				context.login();
				o = Subject.doAs(context.getSubject(), this);
			} else {
				o =
					run();
			}

			// run cannot throw checked exceptions, so it returns the IOException instead, and the
			// exception is rethrown here.
			if (o != null) {
				throw (IOException)o;
			}
		}

		public	void	handle
					(Callback[] cbs) {

			// Callback types not listed here are left untouched. Realm callbacks accept the
			// default choice or text.
			for (int	i = 0; i < cbs.length; i++) {

				if (cbs[i] instanceof NameCallback
						)
					((NameCallback)cbs[i]).setName
						(
						username
						);
				else if (cbs[i] instanceof PasswordCallback
						)
					((PasswordCallback)cbs[i]).setPassword
						(
						password.toCharArray()
						);
				else if	(cbs[i] instanceof RealmChoiceCallback
						)
					((RealmChoiceCallback)cbs[i]).setSelectedIndex
						(
						((RealmChoiceCallback)cbs[i]).getDefaultChoice()
						);
				else if	(cbs[i] instanceof RealmCallback
						)
					((RealmCallback)cbs[i]).setText
						(
						((RealmCallback)cbs[i]).getDefaultText()
						);
			}
		}

		public	Object
					run(){

			try {
				// A mechanism with an initial response evaluates an empty challenge and sends the
				// result on the AUTH line, Base64-encoded.
				byte[]	bResponse =
						sasl.hasInitialResponse()	?
							sasl.evaluateChallenge(new byte[0]) :
							null;

				int	response;

				BASE64Encoder	encoder =
						new BASE64Encoder(0);
	
				String	sResponse =
						"AUTH "+sasl.getMechanismName()+
							(
							bResponse != null ?
								" "+encoder.encode(bResponse) :
								""
							);

				// 334 means a challenge follows and 235 means success. issueCommand throws on any
				// other code except 220, which it skips.
				response =
					issueCommand
						(
						sResponse,
						334,
						235
						);

				// keep answering server challenges until authenticated
				if (response != 235) {
					// Each round decodes the Base64 text of the last server response as the
					// challenge, evaluates it, and sends the encoded answer. The loop stops when a
					// reply is 235 or when the SASL client reports completion.
					while	(			sasl.isComplete() == false
									&&
									(
									response =
										issueCommand
											(
											encoder.encode
												(
												// A null response to the last challenge is sent empty.
												(bResponse = sasl.evaluateChallenge
													(
													new BASE64Decoder().decodeBuffer(getServerResponse())
													)) != null ?
													bResponse :
													new byte[0]
												),
											334,
											235
											)
									) !=
									235) {
					}
				}
			}
			catch	(IOException e) {
				return e;
			}

			return null;
		}
	}

	public	OwnSmtpClient
			(String host, int port, InetAddress localAddr, int localPort, boolean secure)
		throws
			IOException
	{
		// Hosts are tried in this order: the given host, the mail.host system property,
		// "localhost", then "mailhost". Only a failure on the last one reaches the caller.
		if (host != null) {
			try {
				openServer(host, port, localAddr, localPort, secure);
				return;
			}
			catch	(IOException e) {
			}
		}
		try {
			String	defaultHost =
					System.getProperty("mail.host");
			if (defaultHost != null) {
				openServer(defaultHost, port, localAddr, localPort, secure);
				return;
			}
		}
		catch	(IOException e) {
		}
		try {
			openServer("localhost", port, localAddr, localPort, secure);
		}
		catch	(IOException e) {
			openServer("mailhost", port, localAddr, localPort, secure);
		}
	}

	public	OwnSmtpClient
			(String host)
		throws
			IOException
	{
		this(host, SMTP_PORT, null, 0, false);
	}

	public	OwnSmtpClient
			()
	{
	}

	public	Object
			clone
			()
	{
		// copy is given a fresh, unconnected client to fill.
		return copy(new OwnSmtpClient());
	}

	public	void	openServer
			(String host, int port, InetAddress localAddr, int localPort, boolean secure)
		throws
			IOException
	{
		// A port of -1 stands for 25, whatever the secure flag says.
		if (port == -1)
			port = SMTP_PORT;
		// The SASL client names the server by this host.
		this.host = host;
		super.openServer
			(
			host,
			port,
			secure ?
				OwnSocket.SECURE :
				OwnSocket.NORMAL,
			localAddr,
			localPort
			);

		try {
			// The first line of the EHLO reply is skipped. The first later line whose first word
			// is AUTH, in any case, supplies the mechanism list; for example "AUTH PLAIN LOGIN"
			// gives PLAIN and LOGIN.
			issueCommand("EHLO "+serverSocket.getLocalAddress().getHostName(), 250);
			StringTokenizer		tokens =
					new StringTokenizer(getServerResponse(), "\n");
			if (tokens.hasMoreTokens() == true) {
				tokens.nextToken();

				while	(tokens.hasMoreTokens() == true) {

					StringTokenizer	fields =
							new StringTokenizer
								(
								tokens.nextToken()
								);
					if (	fields.hasMoreTokens() == false ||
								fields.nextToken().equalsIgnoreCase("auth")
								==
								false) {
						continue;
					}
					mechanisms =
						new String[fields.countTokens()];
					for	(int i = 0;
							i < mechanisms.length;
							i++) {

						mechanisms[i] = fields.nextToken();
					}
					break;
				}
			}
		}
		catch	(IOException e) {
			// Any IOException during EHLO leads to a HELO greeting instead; mechanisms is set only
			// if an AUTH line was read before the failure.
			issueCommand("HELO "+serverSocket.getLocalAddress().getHostName(), 250);
		}
	}

	public	void	openServer
			(String host)
		throws
			IOException
	{
		openServer(host, SMTP_PORT, null, 0, false);
	}

	public void closeServer()
	        throws IOException
	{
	        // QUIT is sent without waiting for its reply, and the parent closes the connection
	        // even when sending fails.
	        if (serverIsOpen ())
		{
		        try {
				sendServer("QUIT\r\n");
			}
		        finally {
				super.closeServer();
			}
		}
	}

	/**
	 * Sends one line and reads replies until the expected code arrives, or the forget code when
	 * that is nonzero. 220 replies are skipped. 473, 505 and 530 raise LoginException with a realm
	 * from makeRealm, and any other code raises IOException carrying the server text. For example,
	 * with expect 250 and replies 220 then 250, the result is 250. The returned code tells the
	 * caller which code ended the wait.
	 */
	int	issueCommand(String s, int expect, int forget)
		throws IOException
	{
			// Rejecting CR and LF stops an argument supplied by the caller from adding a second
			// SMTP command.
			if (s.indexOf('\r') != -1 || s.indexOf('\n') != -1)
				throw new IOException("Line break in command");

	                sendServer(s+"\r\n");

			int	i;
			while	(	((i = readServerResponse()) != expect)
							&&
							(
							forget == 0 ||
							i != forget
							)) {

				if (	i == 473	||
								i == 505	||
								i == 530	) {

					throw new LoginException
						(
						s+
						": "+
						i+
						" "+
						getServerResponse(),
						makeRealm()
						);
				}

				if	(i != 220) {

					throw new IOException
						(
						s	+
							": "	+
							i	+
							" "	+
							getServerResponse()
						);
				}
			}

			return i;
		}

	int	issueCommand(String s, int expect)
		throws IOException
	{
		return issueCommand(s, expect, 0);
	}

	protected void toCanonical (String s)
			throws IOException
	{
		// Each address becomes one RCPT TO, which must be answered with 250.
		issueCommand("RCPT TO: <"+s+">", 250);
		return;
	}

	public void login (String user, String pass)
		throws
			GeneralSecurityException,
			IOException
	{
		new LoginHandler
			(
			user,
			pass
			);
	        return;
	}

	/**
	 * Splits a header-style address list on commas and sends each address through toCanonical.
	 * Text in parentheses is skipped, an address in angle brackets replaces the text before it,
	 * and anything after '>' or a closing parenthesis is dropped until the next comma. For
	 * example, "Ann <a@x>, b@y (B)" yields a@x, then b@y.
	 */
	public void to (String to)
		throws IOException
	{
		int		bcount = 0;
		char		ch;
		int		len = to.length();
		int		limit = 0;
		int		start = 0;
		int		stop = 0;

		for (int i = 0; i < len; i++) {
	    		ch = to.charAt(i);
	    		if (bcount > 0) {
				if (ch == '(') {
		    			bcount++;
				} else {
					if (ch == ')') {
			    			bcount--;
					}
				}
				if (bcount == 0) {
					if (stop > start) {
						limit = 1;
					} else {
						start = i + 1;
					}
		    		}
	    		} else if (ch == '(') {
		    		bcount++;
			} else if (ch == '<') {
	    			start = stop = i + 1;
			} else if (ch == '>') {
	    			limit = 1;
			} else if (ch == ',') {
	    			if (stop > start) {
		    			toCanonical(to.substring(start, stop));
	    			}
	    			start = i + 1;
				limit = 0;
	    		} else if (ch <= ' ' || limit != 0) {
				if (start == i) {
					start++;
				}
			} else {
	    			stop = i + 1;
	    		}
		}
	    	if (stop > start) {
	    		toCanonical(to.substring(start, stop));
		}
	}

	public void from (String from)
		throws IOException
	{
		// The sender is sent as given, with no angle brackets added, unlike RCPT TO.
		issueCommand("MAIL FROM: "+from, 250);
        	return;
	}

	/**
	 * Wraps the dot-converting stream returned by startMessage. close finishes the body and waits
	 * for 250 to the terminating dot. The closed flag makes a second close do nothing.
	 */
	class	MessageOutputStream
	extends	FilterOutputStream {

		boolean		closed =
					false;

		MessageOutputStream
			(ConvertOutputStream out) {

			super(out);
		}

		public	void
				close()
			throws
				IOException {

			if (closed == true)
				return;

			// If the body does not already end in LF, CRLF is added so that the dot sits on a line
			// of its own.
			if ((((ConvertOutputStream)out).getLastChar()) != '\n') {
				out.write('\r');
				out.write('\n');
			}
			out.flush();
			issueCommand(".", 250);
			// closed is set only after 250 arrives, so a failed terminator leaves the stream open
			// to another close.
			closed = true;
		}
	}

	public	OutputStream
			startMessage
			()
		throws
			IOException
	{
		// 354 is the go-ahead for the body. The returned stream writes straight to serverOutput,
		// so no other command may be issued until it is closed.
		issueCommand("DATA", 354);

		return new MessageOutputStream
				(Support.getDotOutputStream(serverOutput))
				;
	}

	/**
	 * Set timeout for network operations.
	 * @param timeout	timeout in MSECs (0 means no timeout)
	 */
	public	void
				setTimeout(int timeout)
	        	throws
				SocketException {

		serverSocket.setSoTimeout(timeout);
	}

}
