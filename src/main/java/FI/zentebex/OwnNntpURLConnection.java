/*
 * Serves "nntp:" URLs by mapping a URL path and query onto NNTP commands sent through an
 * OwnNntpClient. connect resolves the host, builds and checks a per-host, per-group cache
 * directory under cacheRoot, and opens the server connection unless a cached article already
 * answers the request. getInputStream either returns a group list or header list, or fetches one
 * article, then hands the result to an NntpPipingThread whose output the caller reads through a
 * pipe. getOutputStream posts an article: it fills in missing headers, issues POST and writes the
 * headers, leaving the body to the caller. The static fields are shared by every connection and
 * hold the cache, proxy and default-address settings.
 */
package FI.zentebex;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/** An implementation of the &quot;nntp:&lt;resource&gt;&quot; protocol
  * for the URL and URLConnection classes. The &quot;nntp&quot; protocol
  * fetches from a Usenet News server.
  */
public class OwnNntpURLConnection extends OwnMsgURLConnection
{
  /**
   * Milliseconds between cache cleanings: 24 * 60 * 60 * 1000, one day; a negative value turns
   * cleaning off in checkCacheCleaning.
   */
  public static long cacheCleaningInterval = 86400000L;

  /**
   * Time of the last cleaning; starting at 0 makes the first checkCacheCleaning call clean at
   * once, since the current time minus 0 exceeds any interval.
   */
  public static long cacheCleaningTime = 0L;

  /**
   * Written with '/' and converted to the platform separator before use; isInCacheRoot requires
   * every cache path to resolve inside this directory.
   */
  public static String cacheRoot = "cache/nntp/";

  /** Holds whether caching should be used by default.
    */
  public static boolean defaultUseCaches = false;

  /**
   * When true, open goes through proxyConnect and the input and output methods use the proxy's
   * streams instead of issuing NNTP commands.
   */
  public static boolean useProxy = false;

  public static String proxyHost = null;

  public static int proxyPort = 80;

  /** Describes the default hostname for the NNTP server.
    */
  public static String nntpServerHost = null;

  /** Holds the default From: address.
    */
  public static String fromAddr = null;

  /** Holds version information for the connection.
    */
  public static String version = "FI.zentebex.OwnNntpURLConnection/"
                               + "2000-5-10";

  // Handles piping and processing in its own thread.
  NntpPipingThread piping = null;

  /**
   * Set together with networkClient in open only when no proxy is used, so it stays null in proxy
   * mode.
   */
  OwnNntpClient nntpClient;

  /** Holds the nntp host.
    */
  String host;

  /** Holds whether the message is forwarded as is.
    */
  boolean forward = false;

  /** Obtains the header of a message.
    */
  @Override
  public synchronized HeaderList getHeader(OwnNetworkClient networkClient,
                                           MsgItem item)
  throws IOException
  {
    // The list is attached to the item before the request, so the item carries it even when the
    // request fails.
    HeaderList result = new HeaderList();
    item.headerList = result;
    try
    {
      ((OwnNntpClient)networkClient).getHeader(item.index, result);
    }
    catch (IOException e)
    {
      // Socket failures propagate so a broken connection is not mistaken for a missing article;
      // any other IOException, such as a reply other than 221, yields null.
      if (e instanceof SocketException)
      {
        throw e;
      }
      return null;
    }
    item.msgId = result.getHeaderValue("message-id");
    Date date = parse(result.getHeaderValue("date"));
    // A date that parse cannot turn into a Date leaves the item time at 0.
    item.time = date != null ? date.getTime() : 0;
    // Item sequential numbers are continuous with no gaps.
    if (item.index == last)
    {
      // Advances the upper bound when the header at it was fetched, e.g. last 500 and index 500
      // gives 501.
      last++;
    }
    return result;
  }

  /** Obtains the entity of a message.
    */
  @Override
  public synchronized InputStream getEntity(OwnNetworkClient networkClient,
                                            MsgItem item) throws IOException
  {
    HeaderList result = new HeaderList();
    item.headerList = result;
    // Checked before the cast and the request, so a connection that was never opened fails with a
    // plain message.
    if (networkClient == null)
    {
      throw new IOException("closed");
    }
    // getArticle reads item.msgId's first character, so msgId must be a non-empty string; it wraps
    // ids lacking '<' in angle brackets.
    return ((OwnNntpClient)networkClient).getArticle(item.msgId, result);
  }

  /** Cleans the cache as required.
    * @param servletContext is needed to get the context path.
    */
  public static void cleanCache(ServletContext servletContext)
  {
    // Records the time returned by the inherited overload as the last cleaning time.
    cacheCleaningTime = cleanCache(servletContext, cacheRoot,
      cacheCleaningInterval);
  }

  public OwnNntpURLConnection(URL url)
  {
    super(url);
  }

  @Override
  public String getCacheRoot()
  {
    return cacheRoot;
  }

  @Override
  public void checkCacheCleaning()
  {
    // With the default interval and a last cleaning at time T, cleaning runs on the first call
    // after T + 86400000.
    if (cacheCleaningInterval >= 0 &&
        System.currentTimeMillis() - cacheCleaningTime > cacheCleaningInterval)
    {
      cleanCache(servletContext);
    }
  }

  /** Returns version information for the connection.
    */
  @Override
  public String getVersion()
  {
    return version;
  }

  @Override
  public void open() throws IOException
  {
    // Repeated calls reuse the existing client.
    if (networkClient != null)
    {
      return;
    }
    if (useProxy)
    {
      proxyConnect(proxyHost, proxyPort);
    }
    else
    {
      // A URL port of -1 means none was given, so the NNTP port 119 is used.
      networkClient = nntpClient = new OwnNntpClient
        (host, url.getPort() != -1 ? url.getPort() :
                                     OwnNntpClient.NNTP_PORT,
         localAddress, localPort);
      // Zero or negative keeps the socket's default read timeout.
      if (timeout > 0)
      {
        nntpClient.setTimeout(timeout);
      }
    }
  }

  /** Opens the connection.
    */
  @Override
  public void connect() throws IOException
  {
    host = url.getHost();
    // An empty URL host falls back first to nntpServerHost, then to the nntp.host system property.
    if (host.equals(""))
    {
      host = nntpServerHost;
      if (host == null)
      {
        host = System.getProperty("nntp.host");
        if (host == null)
        {
          throw new IOException("No host");
        }
      }
    }

    getBasicCredentials();

    String groupNames = "";
    // The first path segment names the group; it is lowercased only for the cache directory name.
    StringTokenizer tokens = new StringTokenizer(path, "/");
    int numberTokens = tokens.countTokens();
    if (numberTokens > 0)
    {
      groupNames = tokens.nextToken().trim().toLowerCase();
    }

    // Cache
    cachePath = cacheRoot + host.toLowerCase() + "/" + groupNames + "/";
    // Rejects a host or group name whose canonical path leaves cacheRoot.
    if (!isInCacheRoot(cachePath))
    {
      throw new IOException("Invalid path");
    }

    // Create cache directory.
    OwnFile dir = new OwnFile(cachePath.replace
                                              ('/', File.separatorChar));
    if (!dir.exists())
    {
      dir.mkdirs();
    }

    // Check cache if only retrieving a message.
    if (numberTokens > 3)
    {
      // Skip article number.
      tokens.nextToken();
      // A path such as /group/number/messageID/date has four segments; the message id names the
      // cache file and the date is passed to checkCacheFile.
      setCheckCaches(true);
      // Pass messageID, Date.
      String cacheFilePath = cachePath + tokens.nextToken();
      if (!isInCacheRoot(cacheFilePath))
      {
        throw new IOException("Invalid path");
      }
      if (checkCacheFile(cacheFilePath, tokens.nextToken()))
      {
        // A cache hit returns before open, so no server connection exists for this request.
        return;
      }
    }
    open();
  }

  private static boolean isInCacheRoot(String path) throws IOException
  {
    // Canonical paths resolve "." and ".." so the comparison is made on real locations.
    String root = new File(cacheRoot.replace('/', File.separatorChar))
      .getCanonicalPath();
    String target = new File(path.replace('/', File.separatorChar))
      .getCanonicalPath();
    // The trailing separator stops a sibling such as "cache/nntp2" from matching the root
    // "cache/nntp".
    String prefix = root.endsWith(File.separator) ? root
                                                  : root + File.separator;
    return target.equals(root) || target.startsWith(prefix);
  }

  /** Gets an input stream for reading data from this connection.
    */
  @Override
  public InputStream getInputStream() throws IOException
  {
    // Return if already done.
    if (inputDone)
    {
      return in;
    }

    // After an article was posted through getOutputStream, input only finishes the exchange: a
    // proxy's reply stream is returned when keep-alive applies, otherwise an empty 204 status with
    // no stream.
    if (doOutput)
    {
      closeStreams();
      inputDone = true;
      useCaches = false;
      if (networkClient == null)
      {
        throw new IOException("Not connected");
      }
      if (useProxy && mayKeepAlive)
      {
        in = networkClient.serverInput;
        checkInput();
        return in;
      }
      mayKeepAlive = true;

      headerFields = new HeaderList();
      // No message or anything
      headerFields.append(new Header("", "HTTP/1.1 204"));
      in = null;
      return null;
    }
    connect();
    // Rechecked because connect can return early on a cache hit without opening a connection.
    if (inputDone)
    {
      return in;
    }
    inputDone = true;

    setRequestMethod();
    setRequestFields();
    if (useProxy)
    {
      return getInput(false);
    }

    mayKeepAlive = true;

    // The thread is also stored as the inherited filling reference.
    filling = piping = new NntpPipingThread(this);
    String itemValue = null;
    piping.forward = false;
    piping.mobile = isMobile();

    // Override with query.
    if (query != null)
    {
      HashMap params = new HashMap();
      parseQuery(query, params);
      // Flags such as auto, contents and only are true whenever the parameter is present, whatever
      // its value.
      piping.auto = Support.getParameter(params, "auto") != null;
      piping.contents = Support.getParameter(params, "contents") != null;
      piping.dateValue = Support.getParameter(params, "date");
      piping.forward = Support.getParameter(params, "forward") != null;
      piping.from = Support.getParameter(params, "from");
      piping.groupName = Support.getParameter(params, "group");
      piping.header = Support.getParameter(params, "header") != null;
      itemValue = Support.getParameter(params, "item");
      piping.only = Support.getParameter(params, "only") != null;
      piping.plain = Support.getParameter(params, "plain") != null;
      piping.signEncoded = Support.getParameter(params, "sign");
      if (piping.signEncoded != null)
      {
        // The sign value is URL-encoded again with the connection's charset before being stored.
        piping.signEncoded = URLEncoder.encode(piping.signEncoded,
                                               charsetName);
      }
      piping.to = Support.getParameter(params, "to");
    } // if (query != null)

    // A time is computed only in "only" mode, from the date parameter and the request cookies;
    // otherwise it is 0.
    piping.time = piping.only ?
                     getTime(piping.dateValue, getCookies(getRequestHeaderFields())) :
                     0;

    // Override with path.
    StringTokenizer tokens = new StringTokenizer(path, "/");
    // Path segments override the query: e.g. /comp.lang.java/42/abc%40host gives group
    // comp.lang.java, index 42 and a decoded article id, while a second segment containing '@' is
    // taken as the from address; any other non-numeric second segment throws
    // NumberFormatException.
    if (tokens.hasMoreTokens())
    {
      piping.groupName = tokens.nextToken().trim();
      if (tokens.hasMoreTokens())
      {
        String from_or_id = tokens.nextToken().trim();
        if (from_or_id.indexOf('@') == -1)
        {
          index = Integer.parseInt(from_or_id);
          if (tokens.hasMoreTokens())
          {
            piping.articleID = Support.decode(tokens.nextToken());
          }
        }
        else
        {
          piping.from = from_or_id;
        }
      }
    }

    // An empty from value counts as no filter.
    if (piping.from != null && piping.from.equals(""))
    {
      piping.from = null;
    }

    checkCacheCleaning();

    // Make header fields.
    piping.headerFields = new HeaderList();
    piping.headerFields.append(new Header("", "HTTP/1.1 200 OK"));
    headerFields = piping.headerFields;

    // Get the article range of the group.
    if (piping.groupName != null && !piping.groupName.equals(""))
    {
      // Requesting the group also sets first and last to its article number range.
      OwnNewsgroupInfo newsgroupInfo = nntpClient.getGroup(piping.groupName);
      first = newsgroupInfo.firstArticle;
      last = newsgroupInfo.lastArticle;
    }
    // Without an article id or item, the response is a list: all groups when no group is named,
    // otherwise the group's headers.
    if (piping.articleID == null && itemValue == null)
    {
      // Get the list of groups.
      if (piping.groupName == null || piping.groupName.equals(""))
      {
        in = nntpClient.getList();
        piping.groupName = null;
      }
      else
      {
        // Get the list of headers.
        list();
      }
      // List pages are HTML and marked no-cache.
      piping.headerFields.replace(new Header("Content-Type", "text/html"));
      // Prevent the list page from being cached.
      piping.headerFields.append(new Header("Cache-Control", "no-cache"));
      piping.headerFields.append(new Header("Pragma", "no-cache"));
      if (piping.only)
      {
        setTime();
      }
      piping.list = true;
      forward = false;
      // Copy header fields to the list.
      HeaderList from = piping.headerFields;
      // The list page's header list is a copy of the response header fields.
      HeaderList to = piping.headerList = new HeaderList();
      headerList = to;
      Support.copyHeaderList(from, to);
    }
    else
    {
      if (piping.mobile)
      {
        piping.plain = true;
      }

      // Override index with item.
      if (itemValue != null)
      {
        // The part after the last '-' is a base-36 article number, e.g. "x-2s" gives 2 * 36 + 28 =
        // 100; without '-' the whole value is parsed.
        index = Integer.parseInt
          (itemValue.substring(itemValue.lastIndexOf('-') + 1), 36);
      }

      MsgItem item = new MsgItem(null, piping.articleID, piping.articleID, index);
      // An item alone names the article by its number: its id comes from the article's header.
      if (item.msgId == null && getHeader(nntpClient, item) != null)
      {
        piping.articleID = item.msgId;
      }
      in = getEntity(nntpClient, item);
      // getEntity replaced the item's header list with a fresh one filled from the article's
      // headers.
      headerList = piping.headerList = item.headerList;

      // In forward mode the article headers become the response headers and the raw article is
      // returned without parsing or piping.
      if (forward = piping.forward)
      {
        // Simulate headers.
        Support.copyHeaderList(piping.headerList, piping.headerFields);
        return checkMessage(true);
      }

      try
      {
        // Parse failures in the article headers are rethrown as IOException.
        getHeader(in, piping.headerList, piping.headerFields, !piping.plain);
      }
      catch (ParseException e)
      {
        throw new IOException(e.toString());
      }

      piping.decoder = decoder;
      piping.list = false;
    }

    if (params != null)
    {
      piping.target = params.get("target");
    }
    piping.servlet = requestRoot != null;
    // Link prefix for the thread: the servlet request root, "" when the path ends in '/', else the
    // last segment plus '/', e.g. "/comp.lang.java" gives "comp.lang.java/".
    piping.path = piping.servlet ? requestRoot :
                  path.endsWith("/") ? "" :
                                       path.substring(path.lastIndexOf('/') + 1) + "/";
    piping.msgVec = msgVec;
    piping.setup(this);

    in = new BufferedInputStream(piping.in =
             new PipedInputStream(piping.out = new PipedOutputStream()));
    // Started only after the pipe ends are connected; the thread writes to piping.out while the
    // caller reads from in.
    piping.start();
    return checkMessage(true);
  }

  /** Gets an output stream on which an article is posted.
    */
  @Override
  public OutputStream getOutputStream() throws IOException
  {
    // Set first so a later getInputStream takes the branch that finishes a post.
    doOutput = true;
    connect();
    setRequestMethod();
    setDefaultRequestFields();
    if (useProxy)
    {
      // Through a proxy, the request headers are sent and the raw server stream is handed to the
      // caller.
      Support.sendMessage(networkClient.serverOutput, requestHeaderFields);
      return networkClient.serverOutput;
    }

    // Defaults if no Headers supplied.
    String groupNames = null;
    String from = null;
    String subject = null;

    if (query != null)
    {
      HashMap params = new HashMap();
      parseQuery(query, params);
      groupNames = (String)params.get("groupNames");
      from = (String)params.get("from");
      subject = (String)params.get("subject");
    }

    // Path segments override the query values in the order groups, subject, from.
    StringTokenizer tokens = new StringTokenizer(path, "/");
    if (tokens.hasMoreTokens())
    {
      groupNames = tokens.nextToken().trim();
      if (tokens.hasMoreTokens())
      {
        subject = tokens.nextToken().trim();
        if (tokens.hasMoreTokens())
        {
          from = tokens.nextToken().trim();
        }
      }
    }

    // Without a from value, the From request property is used, then fromAddr, then the
    // user.fromaddr system property.
    if (from == null)
    {
      String headerFrom = getRequestProperty("from");
      if (headerFrom != null)
      {
        from = Support.decodeWords(headerFrom);
      }
      else
      {
        from = fromAddr;
        if (from == null)
        {
          from = System.getProperty("user.fromaddr");
        }
      }
    }
    // A caller-supplied From header is kept; otherwise the resolved address is used, or
    // "(Unknown)" when there is none.
    if (getRequestProperty("from") == null)
    {
      setRequestProperty("From", from != null ? Support.encodeWords(from) :
                                 "(Unknown)");
    }
    // Set Reply-To from the From address if it is not specified.
    if (from != null && getRequestProperty("reply-to") == null)
    {
      String[] addressArray = new String[2];
      // Only the first slot of the filled array is used, as the Reply-To value.
      getAddress(addressArray, from, host);
      if (addressArray[0] != null)
      {
        setRequestProperty("Reply-To", addressArray[0]);
      }
    }
    if (groupNames != null)
    {
      setRequestProperty("Newsgroups", groupNames);
    }
    String header_subject = getRequestProperty("subject");
    // A missing or blank subject header is replaced by the resolved subject, or by "(Untitled)"
    // when that is also missing or blank.
    if (header_subject == null || header_subject.trim().equals(""))
    {
      setRequestProperty("Subject", subject != null ?
                         (subject.trim().equals("") ? "(Untitled)"
                                                    : Support.encodeWords
                                                        (subject)) :
                         "(Untitled)");
    }
    if (getRequestProperty("date") == null)
    {
      setRequestProperty("Date", Support.format(new Date()));
    }
    String organization = getRequestProperty("organization");
    if (organization == null || "".equals(organization.trim()))
    {
      setRequestProperty("Organization", "(None)");
    }
    if (getRequestProperty("x-mailer") == null)
    {
      setRequestProperty("X-Mailer", getVersion());
    }
    // POST must be answered with 340 before any header is written; closing the returned stream
    // sends the terminating "." and expects 240.
    OutputStream out = nntpClient.startArticle();
    Support.sendHeaderList(out, requestHeaderFields, -1);
    return out;
  }

  /** Globally sets whether to cache pages by default.
    */
  @Override
  public void setDefaultUseCaches(boolean value)
  {
    // Static, so the setting applies to every connection of this class.
    defaultUseCaches = value;
  }

  /** Obtains the global cache default.
    */
  @Override
  public boolean getDefaultUseCaches()
  {
    return defaultUseCaches;
  }

  /** Obtains the default port.
    */
  @Override
  public int getDefaultPort()
  {
    return OwnNntpClient.NNTP_PORT;
  }

  /** Returns whether the connection is using a proxy server.
    */
  @Override
  public boolean usingProxy()
  {
    return useProxy;
  }

  @Override
  public String getProxyHost()
  {
    return proxyHost;
  }

  @Override
  public int getProxyPort()
  {
    return proxyPort;
  }

  @Override
  public void setCacheCleaningInterval(long interval)
  {
    // Shared by all connections; a negative value stops checkCacheCleaning from cleaning.
    cacheCleaningInterval = interval;
  }
}
