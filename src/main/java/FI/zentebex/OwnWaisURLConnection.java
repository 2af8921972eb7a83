/*
 * Serves WAIS URLs as HTTP-style responses. connect resolves the host and uses a cached copy when
 * one exists under the cache root; otherwise it opens a network client or a proxy connection.
 * getInputStream turns the query and path into either a list request or a single-document
 * retrieval request. It encodes that request with the write helpers through the shared dout field
 * and sends it behind a 25-byte header. A WaisPipingThread then reads the server input and feeds a
 * pipe whose other end is returned to the caller, along with headers built locally. Cache-cleaning
 * state and proxy settings are static, so all connections share them.
 */
package FI.zentebex;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

public class OwnWaisURLConnection
  extends OwnURLConnection {

  /**
   * Used whenever the URL names no port.
   */
  public static final int WAIS_PORT = 210;

  /**
   * The number of milliseconds between cache cleaning requests.
   * Set to negative value to cause disable cache cleaning retrievals.
   */
  public static long cacheCleaningInterval = 86400000; // 24 h

  /**
   * The point in time when the cache has been cleaned last.
   */
  public static long cacheCleaningTime = 0;

  /**
   * The root of the cache.
   */
  public static String cacheRoot = "cache/wais/";

  /**
   * The default value of useCaches.
   */
  public static boolean defaultUseCaches = false;

  /**
   * Indicates if we are using a proxy server to make the connections.
   */
  public static boolean useProxy = false;

  /**
   * The proxy server host.
   */
  public static String proxyHost = null;

  /**
   * The proxy server port.
   */
  public static int proxyPort = 80;

  /**
   * Set in connect from the URL, with "-" replaced by the local host address; open connects to it.
   */
  String host;
  /**
   * Target of writeCompressedLong, writeNumber, writeString and writeWaisHeader; getInputStream
   * repoints it at each buffer in turn, so the order of those reassignments decides where each
   * field lands.
   */
  DataOutputStream dout;

  /**
   * Static, so these labels are looked up through messages once, when the class initializes.
   */
  public static String[] fieldNames =
    {
      messages.getString("versionNumber"),
      messages.getString("score"),
      messages.getString("bestMatch"),
      messages.getString("documentLength"),
      messages.getString("source"),
      messages.getString("date"),
      messages.getString("headLine"),
      messages.getString("originCity"),
      messages.getString("stockCodes"),
      messages.getString("companyCodes"),
      messages.getString("industryCodes"),
      messages.getString("lines"),
      messages.getString("type")
    };

  public String getCacheRoot()
    { return cacheRoot; }

  /**
   * Stores the time returned by the inherited cleanCache as the last cleaning time, which
   * checkCacheCleaning compares against.
   */
  public static void cleanCache(
    ServletContext servletContext) {

    // Clean the request cache.

    cacheCleaningTime = cleanCache(
      servletContext, cacheRoot, cacheCleaningInterval);
  } // cleanCache

  public OwnWaisURLConnection(URL u) {
    super(u);
  } // OwnWaisURLConnection

  /**
   * Checks if we need to clean the cache and does so if necessary.
   */
  public void checkCacheCleaning() {
    // A negative interval disables cleaning; otherwise cleaning runs once more than the interval
    // has passed since cacheCleaningTime, and with its initial 0 the first check cleans.
    if ((cacheCleaningInterval >= 0) &&
        ((System.currentTimeMillis() - cacheCleaningTime) >
         cacheCleaningInterval))
      cleanCache(servletContext);
  } // checkCacheCleaning

  public void open()
    throws IOException {
    if (useProxy) {
      proxyConnect(proxyHost, proxyPort);
      return;
    } // if

    networkClient = new OwnNetworkClient(
      host,
      url.getPort() != -1 ?
      url.getPort() :
      WAIS_PORT);

    // Only a positive timeout is passed to the client.
    if (timeout > 0)
      networkClient.setTimeout(timeout);
  } // open

  public void connect()
    throws IOException {
    // Repeated calls do nothing once a client exists.
    if (networkClient != null)
      return;

    host = url.getHost();

    // The host "-" stands for this machine, by its address.
    if (host.equals("-"))
      host = InetAddress.getLocalHost().getHostAddress();

    // See if we have a cached copy of the data.

    String cacheDirectory =
      cacheRoot +
      host.toLowerCase() +
      ((url.getPort() != -1) &&
       (url.getPort() != WAIS_PORT) ?
       host + "#" + url.getPort() :
       host).toLowerCase() +
      "/";

    StringTokenizer pathParts = new StringTokenizer(path, "/");

    if (pathParts.countTokens() > 1) {
      // Only paths with at least two segments can name a cached file; nextToken("") returns the
      // whole path, e.g. "/db/doc", and substring(1) drops the leading slash, giving "db/doc".
      String cacheName = pathParts.nextToken("").substring(1);

      // A hit returns without opening any connection, but only when the file's canonical path
      // stays inside the cache root.
      if (isWithinCacheRoot(cacheDirectory, cacheName) &&
          checkCacheFile(cacheDirectory, cacheName))
        return;
    } // if

    open();
  } // connect

  private static boolean isWithinCacheRoot(String directory, String name)
    throws IOException {
    // Canonical paths resolve "..", so a name such as "../x" that leaves the root fails the check.
    String root = new File(cacheRoot).getCanonicalPath();
    String target = new File(directory, name).getCanonicalPath();

    // The trailing separator keeps a sibling such as "cache/wais2" from matching the root
    // "cache/wais".
    if (!root.endsWith(File.separator))
      root += File.separator;

    return target.startsWith(root);
  } // isWithinCacheRoot

  /**
   * Writes i in 7-bit groups, most significant first, setting 0x80 on every byte but the last; the
   * first loop reverses the groups into i1. Example: 300 splits into groups 2 and 44 and is
   * written as 0x82 0x2C, while 0 writes the single byte 0x00.
   */
  void writeCompressedLong(long i)
    throws IOException {
    long i1 = 0;
    int groups = 0;

    while (i != 0) {
      i1 = (i1 << 7) | (i & 0x7f);
      i >>= 7;
      groups++;
    } // while

    byte b;

    while (true) {
      b = (byte)(i1 & 0x7f);
      i1 >>= 7;

      if (--groups <= 0) {
        dout.writeByte(b);
        break;
      } // if

      dout.writeByte((b | 0x80));
    } // while
  } // writeCompressedLong

  /**
   * Writes the count of bytes needed (at least one, because of the do loop) as a compressed long,
   * then the bytes most significant first, after reversing them into i1. Example: 300 writes 0x02,
   * 0x01, 0x2C.
   */
  void writeNumber(long i)
    throws IOException {
    long i1 = 0, i2 = 0;

    do {
      i1 = (i1 << 8) | (i & 0xff);
      i >>= 8;
      i2++;
    } // do
    while (i != 0);

    writeCompressedLong(i2);

    do {
      dout.write((int)(i1 & 0xff));
      i1 >>= 8;
    } // do
    while (--i2 > 0);
  } // writeNumber

  /**
   * The prefix counts chars, and writeBytes keeps one low byte per char, so the prefix equals the
   * number of bytes written.
   */
  void writeString(String s)
    throws IOException {
    writeCompressedLong(s.length());
    dout.writeBytes(s);
  } // writeString

  /**
   * Writes the WAIS header.
   */
  void writeWaisHeader(int recordLength)
    throws IOException {

    // The length is zero-padded to ten digits, e.g. 57 gives "0000000057"; the fixed bytes that
    // follow complete a 25-byte header.
    String lengthString = String.valueOf(recordLength);

    if (lengthString.length() < 10)
      dout.writeBytes("0000000000".substring(lengthString.length()));

    dout.writeBytes(lengthString);
    dout.writeByte('z');
    dout.writeByte('2');
    dout.writeBytes("wais      ");
    dout.writeByte(' ');
    dout.writeByte(' ');
    dout.writeByte('0');
    dout.flush();
  } // writeWaisHeader

  /**
   * Gets an input stream for this URL connection.
   */
  public InputStream getInputStream()
    throws IOException {
    // Later calls return the stream set up by the first one.
    if (inputDone)
      return in;

    connect();

    inputDone = true;

    setRequestMethod();
    setRequestFields();

    // With a proxy, input comes from getInput, and no WAIS request is built.
    if (useProxy)
      return getInput(false);

    mayKeepAlive = true;

    // Defaults: type "wl", range 0 to 0x7fffff (8388607), up to 200 documents, list mode; the
    // query and path below may override each of these.
    String type = "wl";
    String start = "0";
    String end = String.valueOf(0x7fffff);
    String document = null;
    String documentName = null;
    WaisPipingThread context = new WaisPipingThread(this);

    filling = context;
    context.mobile = isMobile();
    context.maxDocs = 200;
    context.base = null;
    context.list = true;
    context.seedWords = "";

    String parameter;
    String value;

    if (query != null) {
      HashMap<String, Object> queryParameters = new HashMap<String, Object>();

      parseQuery(query, queryParameters);

      // The unnamed parameter carries the search words, unquoted.
      if ((parameter = Support.getParameter(queryParameters, "")) != null)
        context.seedWords = Support.unquoteString(parameter);

      if ((context.base = Support.getParameter(queryParameters, "base")) != null &&
          (context.base = context.base.trim())
          .equals(""))
        context.base = "http://" + host + "/";

      // start, end and type change only for non-blank values, which are trimmed.
      if ((parameter = Support.getParameter(queryParameters, "start")) != null &&
          !(value = parameter.trim())
          .equals(""))
        start = value;

      if ((parameter = Support.getParameter(queryParameters, "end")) != null &&
          !(value = parameter.trim())
          .equals(""))
        end = value;

      if ((parameter = Support.getParameter(queryParameters, "type")) != null &&
          !(value = parameter.trim())
          .equals(""))
        type = value;

    } // if

    path = Support.getParameters(path, null);

    context.databaseNames = "";

    StringTokenizer pathParts = new StringTokenizer(path, "/");

    // The first segment holds the database names, with "-" meaning none.
    if (pathParts.hasMoreTokens()) {
      context.databaseNames = pathParts.nextToken().trim();

      if (context.databaseNames.equals("-"))
        context.databaseNames = "";

      if (pathParts.hasMoreTokens()) {
        documentName = pathParts.nextToken().trim();

        // A second segment starting with a digit sets how many documents to list, e.g. "/db/50";
        // one like "5x" makes parseLong throw NumberFormatException. Any other second segment
        // switches to retrieval.
        if (documentName.length() == 0 ||
            !Character.isDigit(documentName.charAt(0))) {
          context.list = false;

          if (pathParts.hasMoreTokens()) {
            // After two tokens, nextToken("") returns the remainder starting with "/", which
            // substring(1) drops before decoding, e.g. "/db/name/a/b" gives "a/b".
            document =
              Support.decodePath(pathParts.nextToken("").substring(1));

            context.maxDocs = 1;
          } // if
        } // if
        else
          context.maxDocs = Long.parseLong(documentName);

      } // if

    } // if

    checkCacheCleaning();

    // wordsBuffer holds one block at a time; bufferWithSize gathers the whole body, whose size
    // goes into the header.
    ByteArrayOutputStream wordsBuffer = new ByteArrayOutputStream();
    ByteArrayOutputStream bufferWithSize = new ByteArrayOutputStream();

    dout = new DataOutputStream(wordsBuffer);

    DataOutputStream dout1 = new DataOutputStream(bufferWithSize);

    in = networkClient.serverInput;
    context.din = new DataInputStream(in);

    // Fixed opening bytes come first, then one 0x12-tagged string per whitespace-separated
    // database name, then a byte that is '3' in list mode and '1' for retrieval.
    dout.writeByte(0x16);
    dout.writeByte(0);
    dout.writeShort(1024);
    dout.writeByte(0);
    dout.writeShort(2048);
    dout.writeByte(0);
    dout.writeShort(2048);
    dout.writeByte(1);

    StringTokenizer st = new StringTokenizer(context.databaseNames);

    while (st.hasMoreTokens()) {
      dout.writeByte(0x12);
      writeString(st.nextToken());
    } // while

    dout.writeByte(0x14);
    dout.writeByte(1);
    dout.writeByte(context.list ? '3' : '1');
    // The first block goes into the body with a two-byte length, then the buffer is reset for the
    // second block.
    dout1.writeShort(wordsBuffer.size());
    wordsBuffer.writeTo(dout1);
    wordsBuffer.reset();

    if (context.list) {
      dout.writeByte(0x6a);
      writeString(context.seedWords);
      dout.writeByte(0x72);
      writeNumber(context.maxDocs);
      // Repointing dout here sends the tag 99 and the compressed length below into the outer
      // buffer, ahead of the second block copied from wordsBuffer.
      dout = dout1;
      writeCompressedLong(99);
    } // if
    else  {
      // Retrieval builds a run of 44-tagged fields carrying the document id, then the type with
      // its start and end values; the tag written after them is 21.
      dout.writeByte(44);
      writeString("un re ig ig ig ig");
      writeCompressedLong(45);
      writeString(document);
      dout.writeByte(44);
      writeString("wt re ig ig ig ig");
      writeCompressedLong(45);
      dout.writeByte(0);
      writeCompressedLong(46);
      writeString("a");
      dout.writeByte(44);
      writeString(type + " ro ig ig ig ig");
      writeCompressedLong(45);
      writeString(start);
      writeCompressedLong(46);
      writeString("a");
      dout.writeByte(44);
      writeString(type + " rp ig ig ig ig");
      writeCompressedLong(45);
      writeString(end);
      writeCompressedLong(46);
      writeString("a");
      dout = dout1;
      writeCompressedLong(21);
    } // else

    writeCompressedLong(wordsBuffer.size());
    wordsBuffer.writeTo(dout);
    // dout points at the server only after both blocks are buffered, so the header can carry the
    // final body size.
    dout = new DataOutputStream(networkClient.serverOutput);
    writeWaisHeader(bufferWithSize.size());
    bufferWithSize.writeTo(dout);
    dout.flush();

    String contentType;

    // A list is served as HTML; for a document, the type is guessed from the second path segment
    // used as an extension, falling back to content/unknown.
    if (context.list)
      contentType = "text/html";
    else
      if ((contentType = guessContentType("." + documentName)) == null)
        contentType = "content/unknown";

    // Headers are built here rather than read from the server: a 200 status line, the content
    // type, and no-cache headers for lists.
    headerFields = new HeaderList();
    headerFields.append(new Header("", "HTTP/1.1 200 OK"));
    headerFields.append(new Header("Content-Type", contentType));

    if (context.list) {
      headerFields.append(new Header("Cache-Control", "no-cache"));
      headerFields.append(new Header("Pragma", "no-cache"));
    } // if

    Support.copyHeaderList(headerFields, headerList = new HeaderList());

    context.servlet = requestRoot != null;
    // In servlet mode links are based on requestRoot. Otherwise they use the last path segment
    // plus "/", giving "db/" for "/db", and "" for "/db/" or "/db/50".
    context.path = context.servlet          ?
        requestRoot                         :
        path.endsWith("/") || documentName != null ? "" :
        path.substring(path.lastIndexOf('/') + 1) + "/";
    // The thread writes into the PipedOutputStream while the caller reads the connected
    // PipedInputStream through a buffer, so setup and the pipe are in place before start.
    context.setup(this);
    in = new BufferedInputStream(
      (context.in = new PipedInputStream(
      (context.out = new PipedOutputStream()))));
    context.start();
    return checkMessage(true);
  } // getInputStream

  /**
   * Sets the default useCaches value for URL connections.
   */
  public void setDefaultUseCaches(boolean defaultUseCaches) {
    // This sets a static field, so the value changes the default for every connection of this
    // class.
    OwnWaisURLConnection.defaultUseCaches = defaultUseCaches;
  } // setDefaultUseCaches

  /**
   * Gets the default useCaches value for URL connections.
   */
  public boolean getDefaultUseCaches()
    { return defaultUseCaches; }

  public int getDefaultPort()
    { return WAIS_PORT; }

  public boolean usingProxy()
    { return useProxy; }

  public String getProxyHost()
    { return proxyHost; }

  public int getProxyPort()
    { return proxyPort; }

} // OwnWaisURLConnection
