/*
 * Sends mail for mailto-style URLs through an SMTP client, or hands the request to a proxy when
 * the static useProxy flag is set. The static fields are defaults shared by every connection in
 * the process. The caller gets the output stream first. getOutputStream connects, builds header
 * properties from the URL path and query, sends the envelope sender and recipient, starts the
 * message and writes the headers, and leaves the body to the caller. A later getInputStream closes
 * the streams and, without a proxy, records a no-content status line instead of reading a reply.
 */
package FI.zentebex;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.StringTokenizer;

public class OwnSmtpURLConnection extends OwnURLConnection {

  /**
   * When true, open connects to proxyHost and proxyPort, and getOutputStream returns getOutput()
   * without any SMTP exchange.
   */
  static public boolean useProxy = false;
  static public String proxyHost = null;
  static public int proxyPort = 80;

  /**
   * Used as the server when the URL host is empty, and passed as the host to getAddress.
   */
  static public String smtpServerHost = null;
  static public String fromAddr = null;

  /** Program identification string */
  static public String version = "FI.zentebex.OwnSmtpURLConnection/2000-10-5";

  OwnSmtpClient smtpClient;
  /**
   * Set from a case-insensitive "smailto" scheme; it picks the secure default port and is passed
   * on to the client.
   */
  boolean secure = false;

  public OwnSmtpURLConnection(URL url) {

    super(url);

    secure = url.getProtocol().equalsIgnoreCase("smailto");
  }

  public String getVersion() {

    return version;
  }

  public void open() throws IOException, ParseException {

    // A client that already exists is reused, so calling connect again does not open a second
    // session.
    if (networkClient != null) return;

    if (useProxy) {
      proxyConnect(proxyHost, proxyPort);
      return;
    }

    // An explicit URL port wins; otherwise "smailto" with no port gets SMTP_SECURE_PORT.
    // networkClient and smtpClient refer to the same object.
    networkClient = smtpClient = new OwnSmtpClient(url.getHost().length() > 0 ? url.getHost() : smtpServerHost,
                                                   (url.getPort() != -1) ? url.getPort() : secure ? OwnSmtpClient.SMTP_SECURE_PORT : OwnSmtpClient.SMTP_PORT,
                                                   localAddress, localPort, secure);
    // Zero or a negative timeout leaves the client's own timeout unchanged.
    if (timeout > 0) smtpClient.setTimeout(timeout);
  }

  public void connect() throws IOException {

    getBasicCredentials();
    // open may throw ParseException, which is rewrapped as IOException with its stack trace text
    // because connect may only throw IOException.
    try {
      open();
    } catch (ParseException e) {
      throw new IOException(Support.stackTrace(e)); 
    }
  }

  public InputStream getInputStream() throws IOException {

    // After the first call, the same stream, possibly null, is returned on every call.
    if (inputDone) return in;
    if (!loggedIn) return in = getUnauthorizedStream("Authorization required");

    if (doOutput) {
      closeStreams();
      inputDone = true;
      useCaches = false;
      if (networkClient == null) throw new IOException("Not connected");
      // With a proxy and keep-alive the proxy's reply is read directly; otherwise a single status
      // line is set as the header fields and null is returned.
      if (useProxy && mayKeepAlive) {
        in = networkClient.serverInput;
        checkInput();
        return in;
      } else {
        mayKeepAlive = true;
        headerFields = new HeaderList();
        headerFields.append(new Header("", protocol+" "+HTTP_NO_CONTENT));
        in = null;
      }
      return null;
    }

    mayKeepAlive = true;
    setRequestMethod();
    setRequestFields();
    return super.getInputStream();
  }

  /**
   * StringTokenizer skips empty tokens, so "a@x/Hi/b@y" gives recipient, subject and sender, but
   * "a@x//b@y" gives subject "b@y" and no sender.
   */
  public String mailRequestProperties(String[] addresses, String host)
      throws IOException {

    StringTokenizer tokenizer;
    String to = null;
    String from = null;
    String subjectLine = null;
    String tmp;

    // Get recipient, subject and sender addresses from the path:

    path = Support.decodePath(path);
    tokenizer = new StringTokenizer(path, "/");
    if (tokenizer.hasMoreTokens()) {
      to = tokenizer.nextToken().trim();
      if (tokenizer.hasMoreTokens()) {
        subjectLine = tokenizer.nextToken().trim();
        if (tokenizer.hasMoreTokens()) from = tokenizer.nextToken().trim();
      }
    }

    // Otherwise get sender address from request properties or defaults:

    if (from == null) {
      if ((tmp = getRequestProperty("from")) != null) {
        from = Support.decodeWords(tmp);
      } else {
        if ((from = fromAddr) == null) from = System.getProperty("user.fromaddr");
      }
    }
    // addresses[0] is read afterwards as Reply-To and as the envelope sender.
    if (from != null) getAddress(addresses, from, host);

    // Each header is set only when absent, so properties the caller set beat values taken from the
    // URL.
    if (from != null && getRequestProperty("from") == null)
        setRequestProperty("From", Support.encodeWords(from));
    if (addresses[0] != null && getRequestProperty("reply-to") == null)
        setRequestProperty("Reply-To", addresses[0]);
    if (to != null && getRequestProperty("to") == null)
        setRequestProperty("To", Support.encodeWords(to));
    if (subjectLine != null && getRequestProperty("subject") == null)
        setRequestProperty("Subject", Support.encodeWords(subjectLine));
    if (getRequestProperty("x-mailer") == null)
        setRequestProperty("X-Mailer", getVersion());

    // The raw trimmed recipient is returned, not the encoded header value, for the SMTP recipient
    // command.
    return to;
  }

  public OutputStream getOutputStream() throws IOException {

    int n;
    OutputStream stream = null;
    String to;
    String[] addresses = new String[2];

    // Resetting inputDone makes the next getInputStream take the doOutput branch.
    doOutput = true;
    inputDone = false;

    connect();
    setRequestMethod();
    setDefaultRequestFields();
    setRequestPropertiesFromQuery();

    if (useProxy) return getOutput();

    // Dropped here so it is not among the header fields written to the message.
    unsetRequestProperty("authorization");

    // At most two attempts. If the first fails before login and a username is set, the client logs
    // in when mechanisms is not null and the send is retried. Any second failure is rethrown
    // because n is no longer 0.
    for (n = 0;; n++) {
      try {
        to = mailRequestProperties(addresses, smtpServerHost);
        // With no sender address, the envelope sender becomes "<Unknown>".
        smtpClient.from("<"+((addresses[0] != null) ? addresses[0] : "Unknown")+">");
        if (to != null) smtpClient.to(to);
        stream = smtpClient.startMessage();
        Support.sendHeaderList(stream, requestHeaderFields, -1);
        loggedIn = true;
        break;
      } catch (IOException e) {
        if (loggedIn || n != 0 || username == null || username.equals("")) throw e;
      }
      try {
        if (smtpClient.mechanisms != null) smtpClient.login(username, password);
      } catch (GeneralSecurityException e) {
        throw new IOException(Support.stackTrace(e)); 
      }
      loggedIn = true;
    }
    return stream;
  }

  public int getDefaultPort() {

    // Always the plain SMTP port, even for "smailto" connections.
    return OwnSmtpClient.SMTP_PORT;
  }

  public boolean usingProxy() {

    return useProxy;
  }

  public String getProxyHost() {

    return proxyHost;
  }

  public int getProxyPort() {

    return proxyPort;
  }

}
