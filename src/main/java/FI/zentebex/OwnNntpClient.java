package FI.zentebex;

import FI.zentebex.common.ConvertOutputStream;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/** A client for the NNTP (Network News Transport Protocol) News Server.
  */
public class OwnNntpClient extends OwnTransferProtocolClient implements Cloneable
{
  /** Part of the nntp protocol. */
  public final static int NNTP_PORT = 119;

  /**
   * Used for NEWGROUPS and NEWNEWS arguments. The year has two digits. The single instance is
   * shared by every client.
   */
  public static SimpleDateFormat newsDateFormat
      = new SimpleDateFormat("yyMMdd HHmmss 'GMT'");

  static
  {
    newsDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  // Outputs the article going out to the server. On close, terminates
  // the last line if needed and sends the terminating ".\r\n".
  // Closing does not close the underlying stream.
  // This is not a full blown character encoder.
  class ArticleOutputStream extends FilterOutputStream
  {
    boolean closed = false;

    ArticleOutputStream(ConvertOutputStream out)
    {
      super(out);
    }

    @Override
    public void close() throws IOException
    {
      if (closed)
      {
        return;
      }
      // Without the extra CRLF an unterminated last line would run into the ".", and the server
      // would not see it as the terminator.
      if (((ConvertOutputStream)out).getLastChar() != '\n')
      {
        out.write('\r');
        out.write('\n');
      }
      out.flush();
      // sync is false, so a failure throws and the client does not reconnect.
      makeRequest(".", 240, false, false, null);
      // This is set only after a 240 reply. If makeRequest throws, a later close() sends the
      // termination again.
      closed = true;
    }
  }

  ConvertOutputStream articleStream = null;

  /**
   * host, port, localAddress and localPort are kept so makeRequest can reconnect to the same
   * server.
   */
  int port;

  String host;

  InetAddress localAddress;

  int localPort;

  /**
   * Constructs an NNTP client that is not connected to any server.
   */
  public OwnNntpClient()
  {
  }

  /**
   * Constructs an NNTP client that will connect to the News Server
   * at the given host with the default port 119.
   * @exception IOException if an I/O error occurs in the connection.
   */
  public OwnNntpClient(String host) throws IOException
  {
    openServer(host);
  }

  /**
   * Constructs an NNTP client that will connect to the News Server
   * at the given host at the specified port number.
   * @exception IOException if an I/O error occurs in the connection.
   */
  public OwnNntpClient(String host, int port) throws IOException
  {
    openServer(host, port);
  }

  /**
   * Constructs an NNTP client that will connect to the News Server
   * at the given host at the specified port number.
   * @exception IOException if an I/O error occurs in the connection.
   */
  public OwnNntpClient(String host, int port, InetAddress localAddress,
                       int localPort) throws IOException
  {
    openServer(host, port, localAddress, localPort);
  }

  /**
   * Copies the NNTP client.
   * @return the copy.
   */
  @Override
  public Object clone()
  {
    // localAddress and localPort are not copied. The socket and streams are shared with this
    // client.
    OwnNntpClient nntpClient = (OwnNntpClient)copy(new OwnNntpClient());
    nntpClient.host = host;
    nntpClient.port = port;
    return nntpClient;
  }

  public void openServer(String host, int port, InetAddress localAddress,
                         int localPort) throws IOException
  {
    // A port of -1 means the default NNTP port, 119.
    if (port == -1)
    {
      port = NNTP_PORT;
    }
    this.host = host;
    this.port = port;
    this.localAddress = localAddress;
    this.localPort = localPort;
    super.openServer(host, port, OwnSocket.NORMAL, localAddress, localPort);
    // Any greeting code of 300 or more counts as a refusal.
    if (readServerResponse() >= 300)
    {
      throw new IOException("Welcome message");
    }
  }

  @Override
  public void openServer(String host, int port) throws IOException
  {
    openServer(host, port, null, 0);
  }

  /**
   * Opens a connection to the server at the default port.
   * @param host The name of the host to connect to
   * @exception IOException If there is a TCP/IP error
   */
  public void openServer(String host) throws IOException
  {
    openServer(host, NNTP_PORT);
  }

  /**
   * Closes the connection with the News Server.
   * @exception IOException if an I/O error occurs in the disconnection.
   */
  @Override
  public void closeServer() throws IOException
  {
    if (!serverIsOpen())
    {
      return;
    }
    try
    {
      // QUIT is sent without reading a reply. The finally block closes the socket even if sending
      // fails.
      sendServer("QUIT\r\n");
    }
    finally
    {
      super.closeServer();
    }
  }

  /**
   * sends the request, and gets back the server response and the return
   * status of the request, and performs retries if necessary.
   * <P>
   * @param command The command to send to the NNTP server
   * @param success The return code to expect for success
   * @param sync whether to retry by reconnecting to the server
   * @param need_inout Whether you need a return value
   * @param headerList Contains the headers received.
   * @exception IOException If the return code from the server does not match
   *            the expected success code or I/O error occurs.
   * @return InputStream of the server response if <I>need_inout</I> is true,
   *         null if not.
   */
  InputStream makeRequest(String command, int success, boolean sync,
                          boolean need_inout, HeaderList headerList)
  throws IOException
  {
    // The 503 default makes the success check fail if no attempt ever reads a response.
    int response = 503;
    // At most 3 attempts are made. tries counts down 2, 1, 0.
    int tries = 3;
    while (--tries >= 0)
    {
      try
      {
        sendServer(command + "\r\n");
        response = readServerResponse();
        // Codes below 500 end the retries, but they still fail below unless they equal success.
        if (response < 500)
        {
          break;
        }
      }
      catch (IOException e)
      {
        if (!sync)
        {
          throw e;
        }
      }
      // Without sync only one attempt is made, and I/O errors propagate.
      if (!sync)
      {
        break;
      }
      try
      {
        // Errors while closing are ignored. A failed reopen throws out of the loop. A reconnect
        // follows every failed attempt, the last one included.
        closeServer();
      }
      catch (IOException e)
      {
      }
      openServer(host, port, localAddress, localPort);
    }
    // Only an exact match with the expected code is accepted.
    if (response != success)
    {
      throw new IOException(command + ": " + response + " "
          + getServerResponse());
    }
    if (!need_inout && headerList == null)
    {
      return null;
    }
    // The returned stream ends at the terminating "." line and undoes dot-stuffing.
    InputStream in = Support.getDotInputStream(serverInput);
    // News articles are handled by headers.
    if (headerList != null)
    {
      try
      {
        headerList.setHeaders(in);
      }
      catch (ParseException e)
      {
        throw new IOException(e.toString());
      }
      // Force reading to the end.
      if (!need_inout)
      {
        // The stream is drained to its end so the next command's response is not mixed with
        // leftover article lines.
        while (in.read() != -1)
        {
        }
      }
    }
    return need_inout ? in : null;
  }

  /** Gets information on a group.
    * @return the group information.
    */
  public OwnNewsgroupInfo getGroup(String name) throws IOException
  {
    makeRequest("GROUP " + name, 211, true, false, null);
    // The first three tokens of the response text are read as count, first and last. For example,
    // "3 10 12 g" gives 3, 10 and 12. A non-numeric token throws NumberFormatException.
    StringTokenizer tokens = new StringTokenizer(getServerResponse());
    return new OwnNewsgroupInfo(name, Integer.parseInt(tokens.nextToken()),
               Integer.parseInt(tokens.nextToken()),
               Integer.parseInt(tokens.nextToken()));
  }

  /** Sets the group.
    */
  public void setGroup(String name) throws IOException
  {
    makeRequest("GROUP " + name, 211, true, false, null);
  }

  /**
   * Gets an article from the current group.
   * <P>
   * @return an InputStream from which the article can be read.
   *         Dotts are unstuffed.
   * @exception IOException       If there is a network error
   */
  public InputStream getArticle(HeaderList headerList) throws IOException
  {
    return makeRequest("ARTICLE", 220, true, true, headerList);
  }

  /**
   * Gets an article from the current group.
   * <P>
   * @param number The article number
   * @return an InputStream from which the article can be read.
   *         Dotts are unstuffed.
   * @exception IOException       If there is a network error
   */
  public InputStream getArticle(int number, HeaderList headerList)
  throws IOException
  {
    return makeRequest("ARTICLE " + number, 220, true, true, headerList);
  }

  /**
   * Gets an article from the current group.
   * <P>
   * @param id The article id of the article to retrieve
   * @return an InputStream from which the article can be read.
   *         Dotts are unstuffed.
   * @exception IOException       If there is a network error
   */
  public InputStream getArticle(String id, HeaderList headerList)
  throws IOException
  {
    // An id such as "a@b" is sent as "<a@b>". An empty id throws StringIndexOutOfBoundsException.
    if (id.charAt(0) != '<')
    {
      id = "<" + id + ">";
    }
    return makeRequest("ARTICLE " + id, 220, true, true, headerList);
  }

  /**
   * Gets an article header from the current group.
   * <P>
   * @param headerList list to store the headers.
   * @exception IOException       If there is a network error
   */
  public void getHeader(HeaderList headerList) throws IOException
  {
    makeRequest("HEAD", 221, true, false, headerList);
  }

  /**
   * Gets an article header from the current group.
   * <P>
   * @param number The article number of the article to retrieve the header of
   * @param headerList list to store the headers.
   * @exception IOException       If there is a network error
   */
  public void getHeader(int number, HeaderList headerList) throws IOException
  {
    makeRequest("HEAD " + number, 221, true, false, headerList);
  }

  /**
   * Gets an article header from the current group.
   * <P>
   * @param id The article id of the article to retrieve the header of
   * @param headerList list to store the headers.
   * @exception IOException       If there is a network error
   */
  public void getHeader(String id, HeaderList headerList) throws IOException
  {
    if (id.charAt(0) != '<')
    {
      id = "<" + id + ">";
    }
    makeRequest("HEAD " + id + " ", 221, true, false, headerList);
  }

  /**
   * Gets an article body from the current group.
   * <P>
   * @return an InputStream from which the article body can be read
   *         Dotts are unstuffed.
   * @exception IOException       If there is a network error
   */
  public InputStream getBody() throws IOException
  {
    return makeRequest("BODY", 222, true, true, null);
  }

  /**
   * Gets an article body from the current group.
   * <P>
   * @param number The article number of the article to retrieve the body of
   * @return an InputStream from which the article body can be read
   *         Dotts are unstuffed.
   * @exception IOException       If there is a network error
   */
  public InputStream getBody(int number) throws IOException
  {
    return makeRequest("BODY " + number, 222, true, true, null);
  }

  /**
   * Gets an article body from the current group.
   * <P>
   * @param id The article id of the article to retrieve the body of
   * @return an InputStream from which the article body can be read
   *         Dotts are unstuffed.
   * @exception IOException       If there is a network error
   */
  public InputStream getBody(String id) throws IOException
  {
    if (id.charAt(0) != '<')
    {
      id = "<" + id + ">";
    }
    return makeRequest("BODY " + id + " ", 222, true, true, null);
  }

  /**
   * Sets the article status for the current group.
   * <P>
   * @param number The article number to set the status of
   * @exception IOException If there is a network error
   */
  public void setStatus(int number) throws IOException
  {
    makeRequest("STAT " + number, 223, true, false, null);
  }

  /**
   * Gets the last article in the group.
   * <P>
   * @exception IOException If there is a network error
   */
  public void getLast() throws IOException
  {
    makeRequest("LAST", 223, true, false, null);
  }

  /**
   * Gets the next article in the group.
   * <P>
   * @exception IOException If there is a network error
   */
  public void getNext() throws IOException
  {
    makeRequest("NEXT", 223, true, false, null);
  }

  /**
   * Gets all of the valid newsgroups in the server.
   * <P>
   * @return an InputStream from which the newgroup information can be read
   * @exception IOException If there is a network error
   */
  public InputStream getList() throws IOException
  {
    return makeRequest("LIST", 215, true, true, null);
  }

  /**
   * Gets all of the valid newsgroups created since a certain date.
   * <P>
   * @param date The date from which to retrieve the information, sent in GMT
   * @return an InputStream from which the NewGroup information can be read
   * @exception IOException If there is a network error
   */
  public InputStream getNewGroups(Date date) throws IOException
  {
    return makeRequest("NEWGROUPS " + newsDateFormat.format(date),
                       231, true, true, null);
  }

  /**
   * Gets all of the newsgroups with postings since a date that matches
   * a wildmat string.
   * <P>
   * @return an InputStream from which the new article information can be read
   * @exception IOException If there is a network error
   */
  public InputStream getNewNews(String wildmat, Date since) throws IOException
  {
    return makeRequest("NEWNEWS " + wildmat + " "
           + newsDateFormat.format(since), 230, true, true, null);
  }

  /**
   * Posts an article to the current news server.
   * <P>
   * @return an OutputStream on which the article can be written. The
   *         terminating period is sent when the stream is closed.
   * @exception IOException If there is a network error
   */
  public OutputStream startArticle() throws IOException
  {
    // The server must answer 340 before any article data is sent. The returned stream dot-stuffs
    // lines, and closing it sends the ".".
    makeRequest("POST", 340, true, false, null);
    return new OwnNntpClient.ArticleOutputStream
           (Support.getDotOutputStream(serverOutput));
  }

  /** Sets the read timeout.
    */
  @Override
  public void setTimeout(int timeout) throws SocketException
  {
    serverSocket.setSoTimeout(timeout);
  }
}
