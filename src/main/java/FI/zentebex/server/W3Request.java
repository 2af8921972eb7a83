/*
 * Serves the connections handed to one pooled thread. run reads each request head into store, and
 * handle then either proxies the URI to another host or maps it through virtual paths to a domain
 * and a servlet. authorize runs the domain's authorization servlet, and invoke runs the servlet
 * behind its filter chain, answering through sender. begin resets the per-request fields and end
 * clears others, so one object serves every request of a kept-alive connection. As the
 * HttpServletRequest given to servlets, it reads headers from store, parameters from the query and
 * from a urlencoded POST body, and the body through a chunked or length-limited stream.
 */
package FI.zentebex.server;

import FI.zentebex.ChunkedInputStream;
import FI.zentebex.MarkInputStream;
import FI.zentebex.OwnURLConnection;
import FI.zentebex.Request;
import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.LimitInputStream;
import FI.zentebex.common.RegexpPool;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * One pooled request thread of a W3Server. It reads the requests of a
 * connection, finds the virtual path, the domain and the servlet of each,
 * runs the servlet and answers through its <tt>sender</tt>, keeping the
 * connection alive between requests when the client allows it. The request
 * itself is the HttpServletRequest handed to the servlets.
 */
public class W3Request extends Request implements HttpServletRequest {

  public W3Server w3server;
  public W3Context w3context;
  /** Request line and header fields as read. */
  public Store store;
  /** Response of the current request. */
  public W3Response sender;
  /** Streams of the connection. */
  public InputStream in;
  public OutputStream out;
  /** Request URL, and the base URL of links in the response. */
  public URL url, context;
  /** Credentials, and what the domain's authorization servlet made of them. */
  public String authorization, remoteUser, accountName, challenge;
  public Principal userPrincipal;
  public Domain domain;
  /**
   * Scratch buffer shared by drain, proxy and readParameters; only one request uses it at a time.
   */
  public byte[] buffer = new byte[Support.bufferLength];
  /** Depth of forwards and includes. */
  public int invokeNumber = 0;
  /** Parameters by name: a String, or a Vector of Strings when repeated. */
  public Map<String, Object> queryParameters = new HashMap<String, Object>();
  /** Parameter names in the order received. */
  public Vector parameterKeys = new Vector();
  /** Set by subclasses writing the response head themselves (mobile clients). */
  public boolean mobile = false, mustStop = false;
  public HeaderList responseHeaderList;
  public int status;

  /**
   * readRequest sets protocol once the request line has three tokens. It is compared as a string
   * with "HTTP/1.1", which orders versions correctly while each number has one digit.
   */
  String method, protocol = "HTTP/1.0", requestURI, queryString, servletPath, pathInfo, characterEncoding;
  String requestedSessionId;
  /**
   * keepAlive decides, after each response, whether run reads another request from the connection.
   * Errors that leave the stream in doubt clear it.
   */
  boolean keepAlive = false, parametersRead;
  long startTime;
  Map<String, Object> attributes;
  DispatcherType dispatcherType;
  W3Session session;
  /** Request body as read by the servlets. */
  InputStream body;
  BufferedReader reader;

  /** Fields of one connection, not passed on by the proxy. */
  static final String hopByHop = " connection keep-alive proxy-connection proxy-authorization te trailer transfer-encoding upgrade ";
  /**
   * SimpleDateFormat keeps internal state and these instances are shared by all request threads,
   * so log() formats only while holding their locks.
   */
  static final SimpleDateFormat commonLogFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US),
    extendedLogFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

  static {
    // Extended log times are written in GMT, while common log times use the default zone and show
    // its offset.
    extendedLogFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  public W3Request(W3Server w3server) {
    super(w3server.requestGroup);
    this.w3server = w3server;
    w3context = w3server.w3context;
    store = new Store();
  }

  public Object clone() {
    // A clone is a fresh request thread of the same server, not a copy of this request's state.
    return new W3Request(w3server);
  }

  /**
   * Serves the connections handed over by the server until the pool
   * retires this thread.
   */
  public void run() {
    // Each pass of the loop serves one connection.
    while (!isInterrupted()) {
      try {
        initialize();
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
        do {
          int c;
          try {
            // blank lines between requests are skipped
            do {
              // mark(1) and the reset below put back the first non-blank byte, so readRequest sees
              // the whole request line.
              in.mark(1);
              c = in.read();
            } while (c == '\r' || c == '\n');
          } catch (InterruptedIOException e) {
            // A socket timeout while waiting for the next request ends the connection quietly;
            // initialize sets that timeout from keepAliveTimeout.
            break;
          }
          // End of stream means the client closed the connection.
          if (c == -1) break;
          in.reset();
          // Cleared before the head is read, so a request rejected before its Connection header is
          // examined closes the connection after its error response.
          keepAlive = false;
          begin();
          try {
            try {
              readRequest();
            } catch (IOException e) {
              // the connection broke or timed out inside the request head
              break;
            }
            // A negative maxRequests turns the limit off. Otherwise, when the group's active
            // threads minus the pool's count exceed the limit, the request gets 503 and the
            // connection closes.
            if (w3server.maxRequests >= 0 && activeCount() - w3server.pool.poolCount() > w3server.maxRequests) {
              keepAlive = false;
              sender.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service Unavailable");
            }
            else handle(store.requestURI);
          } catch (Exception e) {
            // Interruption goes to the outer handler so that the thread stops; every other failure
            // becomes an error response.
            if (e instanceof InterruptedException) throw e;
            handle(e);
          }
          // end runs after a served request and after a handled error alike, so the response is
          // closed and logged in both cases.
          end(store);
        } while (keepAlive && !mustStop);
      } catch (Throwable e) {
        // IOExceptions of the connection are dropped silently, and other throwables are passed to
        // the server.
        if (e instanceof InterruptedException) mustStop = true;
        else if (!(e instanceof IOException)) w3server.handle(e);
      } finally {
        finish();
        try {
          // The thread ends when mustStop is set or release returns true; otherwise the loop
          // serves another connection.
          if (mustStop || w3server.release(this)) break;
        } catch (InterruptedException e) {
          break;
        }
      }
    }
  }

  /**
   * Reads the request line and the header fields into store.
   */
  void readRequest() throws IOException, W3Exception {
    try {
      store.headerList = new HeaderList(in);
    } catch (ParseException e) {
      // An empty list keeps getHeader usable while the 400 response is being produced.
      store.headerList = new HeaderList();
      throw new W3Exception(this, HttpServletResponse.SC_BAD_REQUEST, "Bad Request");
    }
    store.request = store.headerList.getHeaderValue("");
    StringTokenizer st = new StringTokenizer(store.request != null ? store.request : "");
    // e.g. "GET /a HTTP/1.1" splits into method, URI and protocol; any other number of tokens is
    // answered with 400.
    if (st.countTokens() != 3) throw new W3Exception(this, HttpServletResponse.SC_BAD_REQUEST, "Bad Request");
    store.method = st.nextToken();
    store.requestURI = st.nextToken();
    protocol = st.nextToken();
    // "HTTP/1.1" passes, while "HTTP/1" or "HTTPS/1.1" gives 400.
    if (!protocol.matches("HTTP/\\d+\\.\\d+")) throw new W3Exception(this, HttpServletResponse.SC_BAD_REQUEST, "Bad Request");
    String connection = getHeader("connection");
    // HTTP/1.1 and later keep the connection unless "Connection: close" is sent; older versions
    // keep it only with "Connection: keep-alive".
    keepAlive = protocol.compareTo("HTTP/1.1") >= 0 ? !"close".equalsIgnoreCase(connection)
      : "keep-alive".equalsIgnoreCase(connection);
  }

  /**
   * Prepares for the requests of a new connection.
   */
  public void initialize() throws IOException {
    // The timeout bounds both the wait for the next request and reads inside one.
    if (w3server.keepAliveTimeout > 0) socket.setSoTimeout(w3server.keepAliveTimeout);
  }

  /**
   * Starts a new response, forgetting any earlier one.
   */
  public void begin() {
    startTime = System.currentTimeMillis();
    status = HttpServletResponse.SC_OK;
    responseHeaderList = new HeaderList();
    // The empty-named first header holds the place of the status line, which complete replaces.
    responseHeaderList.append(new Header("", ""));
    sender = new W3Response(this);
    attributes = new HashMap<String, Object>();
    dispatcherType = DispatcherType.REQUEST;
    // This object serves every request of a connection, so whatever the previous request left in
    // these fields is cleared here.
    authorization = remoteUser = accountName = challenge = null;
    userPrincipal = null;
    domain = null;
    session = null;
    body = null;
    reader = null;
    characterEncoding = null;
    parametersRead = false;
    invokeNumber = 0;
  }

  /**
   * Serves the request for uri: an absolute URL of another host is proxied,
   * a local path is resolved through the virtual paths, authorized by its
   * domain and served by its servlet, and the response is converted by the
   * steps of its content type.
   */
  public void handle(String uri) throws Exception {
    method = store.method;
    // A url already set when handle starts marks the request for proxying, unless it points back
    // to this server.
    boolean preset = url != null;
    if (!preset) {
      String host = getHeader("host");
      url = new URL(host != null ? new URL(w3server.context.getProtocol() + "://" + host + "/") : w3server.context, uri);
    } else url = new URL(url, uri); // uri may have got its query after the URL was set
    context = url;
    // Absolute or preset URLs are proxied when their host is not local or their port differs from
    // the server's, so an absolute URL naming this server is served locally.
    if ((preset || !uri.startsWith("/"))
        && !(w3server.isLocal(url.getHost()) && (url.getPort() != -1 ? url.getPort() : url.getDefaultPort()) == w3server.context.getPort())) {
      proxy();
      return;
    }
    // An absolute URI is served by its file part, which is the path together with its query.
    String path = uri.startsWith("/") ? uri : url.getFile();
    int i = path.indexOf('?');
    queryString = i != -1 ? path.substring(i + 1) : null;
    requestURI = path = i != -1 ? path.substring(0, i) : path;
    // The decoded path, with backslashes turned into slashes and framed by '/', may not contain a
    // ".." segment. "/a/../b" and "/.." give 400, while "/a..b" passes, because only whole
    // segments count.
    if (("/" + Support.decodePath(path).replace('\\', '/') + "/").indexOf("/../") != -1) throw new W3Exception(this, HttpServletResponse.SC_BAD_REQUEST, "Bad Request");
    if (queryString != null) setParameters(queryParameters, parseQuery(queryString, parameterKeys));
    requestedSessionId = getCookie("JSESSIONID");
    // Virtual paths are resolved first, so the servlet lookup and the domain both use the resolved
    // path.
    path = w3server.resolveVirtual(path);
    ServletTarget target = w3context.getServletTarget(path);
    domain = w3server.getDomain(path);
    // a servlet that DirectServlet runs by its name or class meets the domain of its own path
    if (target.w3servlet.servlet instanceof DirectServlet && target.remainder != null) {
      // The first segment of the path info names the servlet; e.g. "/Hello/x" gives "Hello", and
      // the domain of "/Hello" then applies. When several definitions match, the last one that has
      // a domain wins.
      String name = target.remainder.substring(1).split("/")[0];
      for (W3Servlet w3servlet : w3context.servlets.values()) {
        Domain own = name.equals(w3servlet.servletName) || name.equals(w3servlet.className) ? w3server.getDomain("/" + w3servlet.servletName) : null;
        if (own != null) domain = own;
      }
    }
    // authorize returns false when it has already answered, for example with the login page.
    if (domain != null && !authorize(path)) return;
    servletPath = target.servletPath;
    pathInfo = target.remainder;
    invoke(target.w3servlet, DispatcherType.REQUEST);
    sender.filter();
    // mobile clients follow redirections in the server
    if (mobile && (status == HttpServletResponse.SC_MOVED_PERMANENTLY || status == HttpServletResponse.SC_FOUND)) throw new W3Exception(this, status, getProperty("location"));
  }

  /**
   * Serves the request for an URL of another host through the URL
   * connection of its scheme. A GET of an URL that matches the cache paths
   * of the scheme goes through the disk cache of the connection. The
   * response is converted and followed as a local one.
   */
  void proxy() throws Exception {
    URLConnection connection = url.openConnection();
    // Only URL connections of the OwnURLConnection kind can be proxied; any other scheme gives
    // 501.
    if (!(connection instanceof OwnURLConnection)) throw new W3Exception(this, HttpServletResponse.SC_NOT_IMPLEMENTED, "Not Implemented");
    OwnURLConnection uc = (OwnURLConnection)connection;
    try {
      uc.setServletContext(w3context);
      Object cache = w3context.getAttribute("FI.zentebex.server.W3Server/cache/" + url.getProtocol());
      // The cache attribute of a scheme is an array whose first element is a RegexpPool of URLs.
      // Caching is used only for GET requests whose URL matches it.
      uc.setUseCaches(method.equals("GET") && cache instanceof Object[]
                      && ((RegexpPool)((Object[])cache)[0]).match(url.toExternalForm()) != null);
      try {
        uc.setRequestMethod(method);
      } catch (ProtocolException e) {
        throw new W3Exception(this, HttpServletResponse.SC_NOT_IMPLEMENTED, "Not Implemented");
      }
      uc.setInstanceFollowRedirects(false);
      // The request line and hop-by-hop fields are not forwarded. Names are padded with spaces so
      // that they match only whole words of hopByHop, e.g. " te " but not the "te" inside
      // "trailer".
      for (Header header : store.headerList)
        if (!header.getName().equals("") && hopByHop.indexOf(" " + header.getName().toLowerCase() + " ") == -1)
          uc.addRequestProperty(header.getName(), header.getValue());
      // A body is forwarded when the request has a positive length or a transfer coding.
      // getInputStream removes chunking, so the upstream receives the plain bytes.
      if (getContentLength() > 0 || getHeader("transfer-encoding") != null) {
        OutputStream sink = uc.getOutputStream();
        InputStream body = getInputStream();
        for (int n; (n = body.read(buffer)) > 0; ) sink.write(buffer, 0, n);
        sink.close();
      }
      InputStream in = uc.getInputStream();
      sender.setStatus(uc.getResponseCode());
      for (Header header : uc.headerFields)
        if (!header.getName().equals("") && hopByHop.indexOf(" " + header.getName().toLowerCase() + " ") == -1)
          sender.addHeader(header.getName(), header.getValue());
      if (in != null) {
        OutputStream out = sender.getOutputStream();
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
      }
      // complete is reached only when the copy succeeds, while disconnect runs in every case.
      uc.complete();
    } finally {
      uc.disconnect();
    }
    sender.filter();
    // As in handle, a redirect is raised as an exception for mobile clients, whose redirects are
    // followed in the server.
    if (mobile && (status == HttpServletResponse.SC_MOVED_PERMANENTLY || status == HttpServletResponse.SC_FOUND)) throw new W3Exception(this, status, getProperty("location"));
  }

  /**
   * Runs the authorization servlet of the domain: it sets accountName or
   * throws with a challenge. A FORM domain uses the session instead.
   * @return false when the response was made here
   */
  boolean authorize(String path) throws Exception {
    // The Authorization header comes first. Otherwise a cookie named after AuthServlet supplies
    // the credentials, URL-decoded, with "Basic " put in front when they have no scheme; e.g.
    // "abc" becomes "Basic abc".
    if ((authorization = getHeader("authorization")) == null
        && (authorization = getCookie(AuthServlet.class.getName())) != null) {
      authorization = URLDecoder.decode(authorization, "8859_1");
      if (authorization.indexOf(' ') == -1) authorization = "Basic " + authorization;
    }
    Servlet auth = domain.auth.getServlet();
    if (auth instanceof FormServlet) {
      W3Session s = (W3Session)getSession(false);
      // A session that already carries a principal counts as logged in, and its user and account
      // are copied onto this request.
      if (s != null && s.principal != null) {
        userPrincipal = s.principal;
        remoteUser = userPrincipal.getName();
        accountName = s.accountName;
        return true;
      }
      // the login form and its error page are shown as pages, whatever the method of the request
      readParameters();
      // Parameters were read while the method still had its original value, because readParameters
      // takes a form body only from a POST.
      method = "GET";
      // Any path other than j_security_check shows the login page, and gets 401 when no login page
      // is configured.
      if (!path.endsWith("/j_security_check")) {
        if (w3context.formLoginPage == null) throw new W3Exception(this, HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
        ((W3Session)getSession(true)).uri = requestURI + (queryString != null ? "?" + queryString : "");
        w3context.getRequestDispatcher(w3context.formLoginPage).forward(this, sender);
        return false;
      }
    }
    // The auth servlet runs on j_security_check and on every request of a non-FORM domain.
    auth.service(this, sender);
    // the session of a FORM login keeps its account as well
    if (auth instanceof FormServlet && userPrincipal != null) ((W3Session)getSession(true)).accountName = accountName;
    // A FORM login has already answered, so false stops the request here; other domains go on to
    // the servlet.
    return !(auth instanceof FormServlet);
  }

  /**
   * Runs a servlet through the filters mapped to it.
   */
  void invoke(W3Servlet w3servlet, DispatcherType type) throws ServletException, IOException {
    // The previous dispatcher type is restored afterwards, so a forward or include inside the
    // servlet leaves the outer dispatch's type as it was.
    DispatcherType previous = dispatcherType;
    dispatcherType = type;
    try {
      new W3Filter.Chain(this, w3servlet, type).doFilter(this, sender);
    } finally {
      dispatcherType = previous;
    }
  }

  /**
   * Makes the output of the previous step the body of a FILTER request.
   */
  void filter(String type, byte[] data) throws IOException {
    // Unread input of the previous step is consumed first, so the connection stays positioned at
    // the next request.
    drain();
    method = "FILTER";
    // The headers are made to describe the new body: no transfer coding, and a length equal to the
    // data.
    store.headerList.remove("Transfer-Encoding");
    store.headerList.replace(new Header("Content-Type", type != null ? type : ""));
    store.headerList.replace(new Header("Content-Length", data.length));
    body = new MarkInputStream(new ByteArrayInputStream(data));
    reader = null;
    characterEncoding = null;
    // the step is mapped to the whole path of the document, its path info
    pathInfo = servletPath + (pathInfo != null ? pathInfo : "");
    // With pathInfo already joined, servletPath becomes empty; e.g. "/docs" with "/a.html" becomes
    // "" with "/docs/a.html".
    servletPath = "";
  }

  /**
   * Turns an exception into an error response, a challenge into 401.
   */
  public void handle(Exception e) {
    int code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    String message = e.getMessage();
    // A W3Exception keeps its status and message. A pending challenge turns any other exception
    // into 401. Anything else is a 500 reported to the server, with the exception's text as the
    // message.
    if (e instanceof W3Exception) code = ((W3Exception)e).getStatus();
    else if (challenge != null) code = HttpServletResponse.SC_UNAUTHORIZED;
    else {
      message = e.toString();
      w3server.handle(e);
    }
    // After a 400 the request stream may be out of step with the next request, so the connection
    // closes.
    if (code == HttpServletResponse.SC_BAD_REQUEST) keepAlive = false;
    // Once the head has been sent, no error page can replace it, so closing the connection is the
    // only signal left.
    if (sender.isCommitted()) {
      keepAlive = false;
      return;
    }
    try {
      sender.reset();
      if (code == HttpServletResponse.SC_UNAUTHORIZED && challenge != null) sender.setHeader("WWW-Authenticate", challenge);
      sender.sendError(code, message);
    } catch (IOException ioe) {
      // If the error page itself cannot be sent, the connection ends.
      keepAlive = false;
    }
  }

  /**
   * Finishes the response, logs it and skips what is left of the request body.
   */
  public void end(Store store) {
    try {
      sender.close();
      // Skipping the unread body keeps the next request of a kept-alive connection aligned, and a
      // failure to skip it ends keep-alive.
      if (keepAlive) drain();
    } catch (IOException e) {
      keepAlive = false;
    }
    log();
    // url is cleared after each request, so handle treats the next request's URL as not preset.
    url = null;
    queryParameters = new HashMap<String, Object>();
  }

  void drain() throws IOException {
    // The body stream is opened if no one has opened it yet, so skipping follows its length or
    // chunking.
    if (body == null) getInputStream();
    while (body.read(buffer) != -1);
  }

  /**
   * Ends the connection.
   */
  public void finish() {
    try {
      if (socket != null) socket.close();
    } catch (IOException e) {
    }
    socket = null;
    in = null;
    out = null;
    url = null;
  }

  /**
   * Completes the response head and, unless a subclass writes it itself,
   * sends it.
   */
  public void complete() throws IOException {
    // The status line always names HTTP/1.1, whatever version the client used.
    responseHeaderList.replace(new Header("", "HTTP/1.1 " + status + " " + reason(status)));
    // Support.dateFormat is shared across threads, so formatting is done only while holding its
    // lock.
    synchronized (Support.dateFormat) {
      responseHeaderList.replace(new Header("Date", Support.dateFormat.format(new Date())));
    }
    if (w3server.serverName != null && !responseHeaderList.hasHeader("server"))
      responseHeaderList.append(new Header("Server", w3server.serverName));
    // HTTP/1.1 keeps connections by default, so only older clients get an explicit keep-alive.
    if (!keepAlive) responseHeaderList.replace(new Header("Connection", "close"));
    else if (protocol.compareTo("HTTP/1.1") < 0) responseHeaderList.replace(new Header("Connection", "keep-alive"));
    // Mobile subclasses write the head themselves, so it is only completed here.
    if (!mobile) Support.sendMessage(out, responseHeaderList);
  }

  static String reason(int status) {
    switch (status) {
    case 100: return "Continue";
    case 200: return "OK";
    case 201: return "Created";
    case 204: return "No Content";
    case 206: return "Partial Content";
    case 301: return "Moved Permanently";
    case 302: return "Found";
    case 303: return "See Other";
    case 304: return "Not Modified";
    case 400: return "Bad Request";
    case 401: return "Unauthorized";
    case 403: return "Forbidden";
    case 404: return "Not Found";
    case 405: return "Method Not Allowed";
    case 416: return "Requested Range Not Satisfiable";
    case 500: return "Internal Server Error";
    case 501: return "Not Implemented";
    case 503: return "Service Unavailable";
    }
    // Unlisted codes get a generic phrase: "OK" below 300, and "Status" otherwise.
    return status < 300 ? "OK" : "Status";
  }

  /**
   * Writes the access log line, and the extended one at log level 3.
   */
  void log() {
    String host = getRemoteAddr(), user = remoteUser != null ? remoteUser : "-";
    Date now = new Date();
    String date;
    synchronized (commonLogFormat) {
      date = commonLogFormat.format(now);
    }
    // Common log line: client address, user, time, request line, status and the count of bytes
    // sent.
    w3server.log(1, host + " - " + user + " [" + date + "] \"" + store.request + "\" " + status + " " + sender.count);
    if (w3server.logLevel > 2) {
      synchronized (extendedLogFormat) {
        date = extendedLogFormat.format(now);
      }
      // The last field is the time from begin to now, in milliseconds.
      w3server.log(2, date + " " + host + " " + user + " " + store.method + " " + store.requestURI + " " + status + " "
                   + sender.count + " " + (now.getTime() - startTime));
    }
  }

  /**
   * Value of a response header field.
   */
  public String getProperty(String name) {
    return responseHeaderList.getHeaderValue(name);
  }

  /**
   * Adds the parameters of map to queryParameters; repeated names collect
   * their values in a Vector.
   */
  public static void setParameters(Map queryParameters, Map map) {
    // e.g. an existing "a"="1" plus "a"="2" gives Vector [1, 2], and adding Vector [3, 4] then
    // gives [1, 2, 3, 4].
    Iterator iter = map.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      Object old = queryParameters.get(entry.getKey()), value = entry.getValue();
      if (old != null) {
        // An existing Vector is extended in place rather than copied.
        Vector values = old instanceof Vector ? (Vector)old : new Vector();
        if (values != old) values.addElement(old);
        if (value instanceof Vector) values.addAll((Vector)value);
        else values.addElement(value);
        value = values;
      }
      queryParameters.put(entry.getKey(), value);
    }
  }

  /**
   * Parses a urlencoded query into a map of names to values.
   */
  Map parseQuery(String query, Vector keys) throws UnsupportedEncodingException {
    Map map = new LinkedHashMap();
    // The charset of the content type decodes names and values, and ISO-8859-1 is used when there
    // is none.
    String encoding = getCharacterEncoding() != null ? getCharacterEncoding() : "8859_1";
    StringTokenizer st = new StringTokenizer(query, "&");
    while (st.hasMoreTokens()) {
      // A token without '=' is a name with the empty value; e.g. "a&b=2" gives a="" and b="2".
      String s = st.nextToken(), value = "";
      int i = s.indexOf('=');
      if (i != -1) {
        value = s.substring(i + 1);
        s = s.substring(0, i);
      }
      // A bad escape such as "%zz" leaves the part that failed undecoded, and also the value when
      // the name fails. The parameter is still added.
      try {
        s = URLDecoder.decode(s, encoding);
        value = URLDecoder.decode(value, encoding);
      } catch (IllegalArgumentException e) {
      }
      setParameters(map, Collections.singletonMap(s, value));
      // keys records each name once, in the order first seen, which getParameterNames then
      // follows.
      if (!keys.contains(s)) keys.addElement(s);
    }
    return map;
  }

  /**
   * Reads the parameters of a urlencoded POST body once.
   */
  void readParameters() {
    // The body is read at most once per request, and begin resets parametersRead.
    if (parametersRead) return;
    parametersRead = true;
    String type = getContentType();
    // Nothing is read when a body stream has already been opened, since its bytes may be consumed,
    // nor for anything other than a urlencoded POST. A read failure below leaves only the query
    // parameters.
    if (body != null || !"POST".equals(method) || type == null
        || !Support.getParameters(type, null).equalsIgnoreCase("application/x-www-form-urlencoded")) return;
    try {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      InputStream in = getInputStream();
      for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
      setParameters(queryParameters, parseQuery(data.toString("8859_1"), parameterKeys));
    } catch (IOException e) {
    }
  }

  String getCookie(String name) {
    Cookie[] cookies = getCookies();
    for (int i = 0; cookies != null && i < cookies.length; i++)
      if (cookies[i].getName().equals(name)) return cookies[i].getValue();
    return null;
  }

  /**
   * Header fields of the request, without the request line.
   */
  public Enumeration getHeaders() {
    Vector headers = new Vector();
    for (Header header : store.headerList)
      if (!header.getName().equals("")) headers.addElement(header);
    return headers.elements();
  }

  /* ----- HttpServletRequest ----- */

  public String getAuthType() {
    if (userPrincipal == null) return null;
    // The scheme word of the credentials, e.g. "Basic x" gives "BASIC"; without credentials, a
    // present principal came from a FORM login.
    return authorization != null ? new StringTokenizer(authorization).nextToken().toUpperCase() : FORM_AUTH;
  }

  public Cookie[] getCookies() {
    Vector<Cookie> cookies = new Vector<Cookie>();
    Enumeration values = getHeaders("cookie");
    while (values.hasMoreElements()) {
      Map<String, String> map = new LinkedHashMap<String, String>();
      Support.parse((String)values.nextElement(), map, ";", false);
      for (Map.Entry<String, String> entry : map.entrySet())
        try {
          // Names starting with '$' are cookie attributes rather than cookies, and a name that
          // Cookie rejects is skipped.
          if (!entry.getKey().startsWith("$")) cookies.addElement(new Cookie(entry.getKey(), entry.getValue()));
        } catch (IllegalArgumentException e) {
        }
    }
    // null rather than an empty array when the request has no cookies.
    return cookies.isEmpty() ? null : cookies.toArray(new Cookie[cookies.size()]);
  }

  public long getDateHeader(String name) {
    String value = getHeader(name);
    if (value == null) return -1;
    Date date = Support.parse(value);
    // A value that cannot be parsed as a date throws instead of returning -1.
    if (date == null) throw new IllegalArgumentException(value);
    return date.getTime();
  }

  public String getHeader(String name) {
    return store.headerList != null ? store.headerList.getHeaderValue(name) : null;
  }

  public Enumeration<String> getHeaders(String name) {
    Vector<String> values = new Vector<String>();
    if (store.headerList != null)
      for (Header header : store.headerList)
        if (header.getName().equalsIgnoreCase(name)) values.addElement(header.getValue());
    return values.elements();
  }

  public Enumeration<String> getHeaderNames() {
    LinkedHashSet<String> names = new LinkedHashSet<String>();
    if (store.headerList != null)
      for (Header header : store.headerList)
        if (!header.getName().equals("")) names.add(header.getName());
    return Collections.enumeration(names);
  }

  public int getIntHeader(String name) {
    String value = getHeader(name);
    // A value that is not numeric throws NumberFormatException.
    return value != null ? Integer.parseInt(value.trim()) : -1;
  }

  public String getMethod() {
    return method;
  }

  public String getPathInfo() {
    return pathInfo;
  }

  public String getPathTranslated() {
    return pathInfo != null ? w3context.getRealPath(pathInfo) : null;
  }

  public String getContextPath() {
    return "";
  }

  public String getQueryString() {
    return queryString;
  }

  public String getRemoteUser() {
    return remoteUser;
  }

  public boolean isUserInRole(String role) {
    return false;
  }

  public Principal getUserPrincipal() {
    return userPrincipal;
  }

  public String getRequestedSessionId() {
    return requestedSessionId;
  }

  public String getRequestURI() {
    return requestURI;
  }

  public StringBuffer getRequestURL() {
    // Built from the URL's scheme and authority plus requestURI, so the query string is left out.
    return new StringBuffer(url.getProtocol() + "://" + url.getAuthority() + requestURI);
  }

  public String getServletPath() {
    return servletPath;
  }

  public HttpSession getSession(boolean create) {
    // The session is looked up once per request and then cached. A cookie is set only when the
    // session's id differs from the one the client sent, as for a new or replaced session.
    if (session == null && (session = w3context.getSession(this, create)) != null
        && !session.getId().equals(requestedSessionId)) {
      Cookie cookie = new Cookie("JSESSIONID", session.getId());
      cookie.setPath("/");
      sender.addCookie(cookie);
    }
    return session;
  }

  public HttpSession getSession() {
    return getSession(true);
  }

  public boolean isRequestedSessionIdValid() {
    return requestedSessionId != null && getSession(false) != null;
  }

  public boolean isRequestedSessionIdFromCookie() {
    return requestedSessionId != null;
  }

  public boolean isRequestedSessionIdFromURL() {
    return false;
  }

  public boolean isRequestedSessionIdFromUrl() {
    return false;
  }

  public boolean authenticate(HttpServletResponse response) {
    return userPrincipal != null;
  }

  public void login(String username, String password) throws ServletException {
    throw new ServletException("Login is done by the domain");
  }

  public void logout() {
    userPrincipal = null;
    remoteUser = accountName = null;
  }

  public Collection<Part> getParts() throws ServletException {
    throw new ServletException("Not multipart/form-data");
  }

  public Part getPart(String name) throws ServletException {
    throw new ServletException("Not multipart/form-data");
  }

  /* ----- ServletRequest ----- */

  public Object getAttribute(String name) {
    return name.equals("") ? this : attributes.get(name);
  }

  public Enumeration<String> getAttributeNames() {
    return Collections.enumeration(attributes.keySet());
  }

  public String getCharacterEncoding() {
    // The charset is taken from the content type on first use and cached; setCharacterEncoding
    // replaces it.
    if (characterEncoding == null && getContentType() != null) {
      Map<String, String> params = new HashMap<String, String>();
      Support.getParameters(getContentType(), params, true);
      characterEncoding = params.get("charset");
    }
    return characterEncoding;
  }

  public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
    if (Support.getCharacterEncoding(encoding) == null) throw new UnsupportedEncodingException(encoding);
    characterEncoding = encoding;
  }

  public int getContentLength() {
    return getIntHeader("content-length");
  }

  public String getContentType() {
    return getHeader("content-type");
  }

  public ServletInputStream getInputStream() throws IOException {
    if (body == null) {
      String encoding = getHeader("transfer-encoding");
      // An HTTP/1.1 client sending "Expect: 100-continue" waits for this interim answer before it
      // sends the body, so it is written when the body is first asked for.
      if (protocol.compareTo("HTTP/1.1") >= 0 && "100-continue".equalsIgnoreCase(getHeader("expect"))) {
        Support.writeBytes(out, "HTTP/1.1 100 Continue\r\n\r\n", null);
        out.flush();
      }
      // Chunked bodies are decoded. Other bodies are cut at Content-Length, where a missing or
      // negative length means an empty body.
      body = new MarkInputStream(encoding != null && encoding.toLowerCase().indexOf("chunked") != -1
                                 ? new ChunkedInputStream(in) : new LimitInputStream(in, Math.max(getContentLength(), 0)));
    }
    // Each call returns a new wrapper over the same body, so reads through any of them share one
    // position.
    return new ServletInputStream() {
      public int read() throws IOException {
        return body.read();
      }
      public int read(byte[] b, int off, int len) throws IOException {
        return body.read(b, off, len);
      }
      public int available() throws IOException {
        return body.available();
      }
      public boolean markSupported() {
        return true;
      }
      public void mark(int limit) {
        body.mark(limit);
      }
      public void reset() throws IOException {
        body.reset();
      }
    };
  }

  public String getParameter(String name) {
    readParameters();
    return Support.getParameter(queryParameters, name);
  }

  public Enumeration<String> getParameterNames() {
    readParameters();
    // Names come in the order they were first received, keeping only those still present, followed
    // by any other keys of the map.
    LinkedHashSet<String> names = new LinkedHashSet<String>(parameterKeys);
    names.retainAll(queryParameters.keySet());
    names.addAll(queryParameters.keySet());
    return Collections.enumeration(names);
  }

  public String[] getParameterValues(String name) {
    readParameters();
    Object value = queryParameters.get(name);
    if (value instanceof Vector) return (String[])((Vector)value).toArray(new String[0]);
    return value != null ? new String[] {(String)value} : null;
  }

  public Map<String, String[]> getParameterMap() {
    Map<String, String[]> map = new HashMap<String, String[]>();
    Enumeration<String> names = getParameterNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      map.put(name, getParameterValues(name));
    }
    return map;
  }

  public String getProtocol() {
    return protocol;
  }

  public String getScheme() {
    return url.getProtocol();
  }

  public String getServerName() {
    return url.getHost();
  }

  public int getServerPort() {
    return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
  }

  public BufferedReader getReader() throws IOException {
    if (reader == null) {
      String encoding = Support.getCharacterEncoding(getCharacterEncoding());
      reader = new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : "8859_1"));
    }
    return reader;
  }

  public String getRemoteAddr() {
    return socket.getInetAddress().getHostAddress();
  }

  public String getRemoteHost() {
    return socket.getInetAddress().getHostName();
  }

  public void setAttribute(String name, Object value) {
    if (value == null) attributes.remove(name);
    else attributes.put(name, value);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public Locale getLocale() {
    // Never empty, because getLocales falls back to the default locale.
    return getLocales().nextElement();
  }

  public Enumeration<Locale> getLocales() {
    Vector<Locale> locales = new Vector<Locale>();
    Enumeration<String> values = getHeaders("accept-language");
    while (values.hasMoreElements())
      for (StringTokenizer st = new StringTokenizer(values.nextElement(), ","); st.hasMoreTokens(); ) {
        String tag = Support.getParameters(st.nextToken(), null);
        // "*" names no locale and is skipped.
        if (!tag.equals("*")) locales.addElement(Locale.forLanguageTag(tag));
      }
    if (locales.isEmpty()) locales.addElement(Locale.getDefault());
    return locales.elements();
  }

  public boolean isSecure() {
    return url.getProtocol().equals("https");
  }

  public RequestDispatcher getRequestDispatcher(String path) {
    if (!path.startsWith("/")) {
      String base = servletPath + (pathInfo != null ? pathInfo : "");
      // A relative path is resolved against the directory of the current servlet path plus path
      // info; e.g. "b.jsp" from "/docs/a.jsp" becomes "/docs/b.jsp".
      path = base.substring(0, base.lastIndexOf('/') + 1) + path;
    }
    return w3context.getRequestDispatcher(path);
  }

  public String getRealPath(String path) {
    return w3context.getRealPath(path);
  }

  public int getRemotePort() {
    return socket.getPort();
  }

  public String getLocalName() {
    return socket.getLocalAddress().getHostName();
  }

  public String getLocalAddr() {
    return socket.getLocalAddress().getHostAddress();
  }

  public int getLocalPort() {
    return socket.getLocalPort();
  }

  public ServletContext getServletContext() {
    return w3context;
  }

  public AsyncContext startAsync() {
    throw new IllegalStateException("Asynchronous processing is not supported");
  }

  public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
    throw new IllegalStateException("Asynchronous processing is not supported");
  }

  public boolean isAsyncStarted() {
    return false;
  }

  public boolean isAsyncSupported() {
    return false;
  }

  public AsyncContext getAsyncContext() {
    throw new IllegalStateException("Asynchronous processing is not supported");
  }

  public DispatcherType getDispatcherType() {
    return dispatcherType;
  }

}
