package FI.zentebex;

import FI.zentebex.common.CharacterDecoder;
import FI.zentebex.common.EntityArchive;
import FI.zentebex.common.EntityCache;
import FI.zentebex.common.EntityMemory;
import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.LimitInputStream;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.net.ssl.SSLSocket;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base of the URL connections of every scheme. It holds the HTTP/1.1 client used for origin
 * servers and proxies, the disk cache of the entities, the request fields kept in a HeaderList,
 * and the helpers that render listings and mail or news messages.
 *
 * The response headers are in headerFields; the first entry has the empty name and holds an
 * HTTP-style status line such as "HTTP/1.1 200 OK", whatever the scheme.
 */
public class OwnURLConnection extends HttpURLConnection {

    public static boolean verbose = false;
    /**
     * Whether cache files begin with the header block of the entity.
     */
    public static boolean cacheHeaders = false;
    public static int numberOfTries = 3;
    public static int numberOfRepeats = 3;
    public static ThreadGroup cacheGroup = new ThreadGroup("cache");
    static CachePool cachePool = null;
    public static ResourceBundle messages = ResourceBundle.getBundle("FI.zentebex.resources.Messages");

    public OwnNetworkClient networkClient = null;
    public InputStream in = null, origin = null;
    public OutputStream sink = null;
    public CacheFillingThread filling = null;
    public HeaderList headerFields = null, headerList = null, requestHeaderFields = new HeaderList();
    public String path, query, protocol = "HTTP/1.1", charsetName = "ISO-8859-1";
    public Map<String, String> params;
    public String username = null, password = null;
    public boolean loggedIn = false, inputDone = false, mayKeepAlive = false, cached = false;
    public boolean fillCaches = false, autoCaches = false, checkCaches = false;
    public OwnFile cacheFile = null;
    public int contentLength = -1;
    public String contentType = null;
    public long lastModified = 0, requestTime = 0, rangeStart = 0, rangeStartReceived = 0;
    public ChunkedInputStream chunkedIn = null;
    public LimitInputStream limitIn = null;
    public InetAddress localAddress = null;
    public int localPort = 0;
    public int timeout = 0;
    public PrintStream logStream = System.out;
    public String requestRoot = null;
    public ServletContext servletContext = null;
    public Map<String, String> servletPathTable = null;
    public HttpSession httpSession = null;
    public int first, last, index, index0;
    public Map<String, Object> parts = null;
    public String subject = null;
    public CharacterDecoder decoder = null;
    /**
     * Called before a redirection is followed.
     */
    public Checking checking = null;

    /**
     * proxied: the connection goes to an HTTP proxy, so requests carry absolute URIs.
     * conditional: the cache added If-Modified-Since, so a 304 reply is served from the cache.
     * resuming: the cache asked for the rest of a partial cache file with Range.
     */
    boolean proxied = false, requestSent = false, conditional = false, resuming = false;

    public OwnURLConnection(URL url) {
        super(url);
        setPath();
        useCaches = getDefaultUseCaches();
    }

    /**
     * Splits the URL path into path and ";name=value" parameters, and takes the query.
     */
    void setPath() {
        path = url.getPath();
        int i = path.indexOf(';');
        params = new java.util.HashMap<>();
        if (i != -1) {
            StringTokenizer st = new StringTokenizer(path.substring(i + 1), ";");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int j = s.indexOf('=');
                params.put(j != -1 ? s.substring(0, j) : s, j != -1 ? Support.decode(s.substring(j + 1)) : "");
            }
            path = path.substring(0, i);
        }
        query = url.getQuery();
    }

    // Hooks of the schemes

    public void open() throws IOException, ParseException {
        if (networkClient == null) {
            networkClient = new OwnNetworkClient(url.getHost(), url.getPort() != -1 ? url.getPort() : getDefaultPort(),
                                                 OwnSocket.NORMAL, localAddress, localPort);
            if (timeout > 0) networkClient.setTimeout(timeout);
        }
    }

    public String getVersion() { return "FI.zentebex.OwnURLConnection"; }

    public int getDefaultPort() { return -1; }

    public boolean usingProxy() { return false; }

    public String getProxyHost() { return null; }

    public int getProxyPort() { return -1; }

    public void checkCacheCleaning() {}

    public void setCacheCleaningInterval(long l) {}

    public long getCacheRefreshingInterval() { return 0; }

    public HeaderList getHeader(OwnNetworkClient nc, MsgItem item) throws IOException, ParseException {
        return item.headerList;
    }

    public InputStream getEntity(OwnNetworkClient nc, MsgItem item) throws IOException, ParseException {
        throw new IOException("No entity");
    }

    /**
     * The stream of the next part of a message, or null when none follows.
     */
    public InputStream getNextInputStream(OwnNetworkClient nc) throws IOException, ParseException {
        return null;
    }

    public void complete() throws IOException {}

    // Connection

    public void connect() throws IOException {
        if (connected) return;
        openServer();
        connected = true;
    }

    void openServer() throws IOException {
        try {
            open();
        } catch (ParseException e) {
            throw new IOException(Support.stackTrace(e));
        }
    }

    public boolean isConnected() {
        return connected || networkClient != null;
    }

    public void proxyConnect(String host, int port) throws IOException {
        networkClient = new OwnNetworkClient(host, port, OwnSocket.NORMAL, localAddress, localPort);
        if (timeout > 0) networkClient.setTimeout(timeout);
        proxied = true;
    }

    public void disconnect() {
        close();
    }

    public void closeStreams() {
        try {
            if (sink != null) sink.close();
        } catch (IOException e) {
        }
        try {
            if (origin != null) origin.close();
        } catch (IOException e) {
        }
        sink = null;
        origin = null;
    }

    public void close() {
        closeStreams();
        try {
            if (networkClient != null) networkClient.closeServer();
        } catch (IOException e) {
        }
        networkClient = null;
        connected = false;
    }

    /**
     * Resets the reply, keeping the connection and the request fields, before a request is
     * repeated.
     */
    public void clear() {
        headerFields = null;
        headerList = null;
        contentLength = -1;
        contentType = null;
        lastModified = 0;
        rangeStart = rangeStartReceived = 0;
        chunkedIn = null;
        limitIn = null;
        responseCode = -1;
        requestSent = cached = false;
    }

    public boolean mayKeepAlive() {
        return mayKeepAlive && networkClient != null;
    }

    /**
     * Whether the open connection can serve the URL.
     */
    public boolean check(URL u) {
        return u.getProtocol().equalsIgnoreCase(url.getProtocol()) && u.getHost().equalsIgnoreCase(url.getHost())
            && u.getPort() == url.getPort();
    }

    /**
     * Retargets the connection to the URL for a new request over the same connection.
     */
    public void set(URL u) {
        closeStreams();
        clear();
        url = u;
        setPath();
        requestHeaderFields = new HeaderList();
        inputDone = doOutput = false;
        in = null;
    }

    public static OwnURLConnection openConnection(URL url) throws IOException {
        return (OwnURLConnection)url.openConnection();
    }

    // Request fields

    public void setRequestProperty(String key, String value) {
        requestHeaderFields.replace(new Header(key, value));
    }

    public void addRequestProperty(String key, String value) {
        requestHeaderFields.append(new Header(key, value));
    }

    public String getRequestProperty(String key) {
        return requestHeaderFields.getHeaderValue(key);
    }

    public void unsetRequestProperty(String key) {
        requestHeaderFields.remove(key);
    }

    public HeaderList getRequestHeaderFields() {
        return requestHeaderFields;
    }

    public HeaderList getHeaderList() {
        return headerList;
    }

    /**
     * POST when a body is written, else the method set before (GET by default).
     */
    public void setRequestMethod() {
        if (doOutput && method.equals("GET")) method = "POST";
    }

    /**
     * Puts the request line first in the request fields, and a Date in a request with a body
     * (a posted message needs one). Through a proxy the URI is absolute, and Host is added.
     */
    public void setDefaultRequestFields() {
        boolean absolute = proxied && networkClient != null && !(networkClient.serverSocket instanceof SSLSocket);
        String host = url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
        String file = url.getFile();
        String line = method + " " + (absolute ? url.getProtocol() + ":" + (host.length() > 0 ? "//" + host : "") + file
                                      : file.startsWith("/") ? file : "/" + file) + " " + protocol;
        requestHeaderFields.replace(new Header("", line));
        if (absolute && getRequestProperty("host") == null) setRequestProperty("Host", host);
        if (doOutput && getRequestProperty("date") == null) setRequestProperty("Date", Support.format(new Date()));
    }

    /**
     * The HTTP request fields: the defaults, Host, Authorization from the user information of the
     * URL, and If-Modified-Since.
     */
    public void setRequestFields() {
        setDefaultRequestFields();
        if (getRequestProperty("host") == null)
            setRequestProperty("Host", url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : ""));
        if (url.getUserInfo() != null && getRequestProperty("authorization") == null) {
            String s = url.getUserInfo();
            int i = s.indexOf(':');
            setRequestProperty("Authorization", basicCredentials(Support.decode(i != -1 ? s.substring(0, i) : s),
                                                                 i != -1 ? Support.decode(s.substring(i + 1)) : ""));
        }
        if (ifModifiedSince > 0 && getRequestProperty("if-modified-since") == null)
            setRequestProperty("If-Modified-Since", Support.format(new Date(ifModifiedSince)));
    }

    static final String[] mailFields = {"To", "Cc", "Bcc", "Subject", "From", "Reply-To", "In-Reply-To", "References",
                                        "Newsgroups", "Organization", "Keywords"};

    /**
     * Message fields given in the query (to=...&amp;subject=...) become request fields unless set.
     */
    public void setRequestPropertiesFromQuery() {
        if (query == null) return;
        Map<String, String> map = new java.util.HashMap<>();
        parseQuery(query, map);
        for (int i = 0; i < mailFields.length; i++) {
            String value = Support.getParameter(map, mailFields[i].toLowerCase());
            if (value != null && !value.equals("") && getRequestProperty(mailFields[i]) == null)
                setRequestProperty(mailFields[i], Support.encodeWords(value));
        }
    }

    /**
     * Takes the user name and password from the Authorization request field (Basic) or the URL.
     */
    public boolean getBasicCredentials() {
        String s = getRequestProperty("authorization");
        if (s != null && s.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                s = new String(Base64.getDecoder().decode(s.substring(6).trim()), "ISO-8859-1");
            } catch (IllegalArgumentException | IOException e) {
                return false;
            }
        } else if ((s = url.getUserInfo()) != null) s = Support.decode(s);
        else return false;
        int i = s.indexOf(':');
        username = i != -1 ? s.substring(0, i) : s;
        password = i != -1 ? s.substring(i + 1) : "";
        return true;
    }

    public void parseRange() {
        String s = getRequestProperty("range");
        if (s != null && (s = s.trim()).startsWith("bytes=")) {
            int i = s.indexOf('-');
            try {
                if (i > 6) rangeStart = Long.parseLong(s.substring(6, i).trim());
            } catch (NumberFormatException e) {
            }
        }
    }

    public boolean reloadNeeded() {
        String s = getRequestProperty("cache-control"), p = getRequestProperty("pragma");
        return s != null && s.toLowerCase().indexOf("no-cache") != -1 || p != null && p.toLowerCase().indexOf("no-cache") != -1;
    }

    public boolean isMobile() {
        String s = getRequestProperty("user-agent");
        return s != null && s.trim().equalsIgnoreCase("mobile");
    }

    /**
     * Puts the parameters of a query into the map; a query without '=' is kept under "".
     */
    public void parseQuery(String query, Map<String, ? super String> map) {
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            int i = s.indexOf('=');
            try {
                map.put(i != -1 ? URLDecoder.decode(s.substring(0, i), charsetName) : "",
                        URLDecoder.decode(i != -1 ? s.substring(i + 1) : s, charsetName));
            } catch (IllegalArgumentException | IOException e) {
                map.put(i != -1 ? s.substring(0, i) : "", i != -1 ? s.substring(i + 1) : s);
            }
        }
    }

    public String guessContentType(String name) {
        return guessContentTypeFromName(name);
    }

    // The HTTP client

    /**
     * Sends the request fields, if not yet sent, and reads the reply. Redirections are followed.
     * With retry set the request is repeated over a new connection (after a broken transfer) and
     * the body is returned as it is; otherwise the body goes through the cache.
     */
    public InputStream getInput(boolean retry) throws IOException {
        if (retry) {
            close();
            setRequestFields();
        } else if (networkClient == null && !connected) {
            connect();
            if (cached) return in;
        }
        inputDone = true;
        requestTime = System.currentTimeMillis();
        for (int redirects = 0;; redirects++) {
            if (networkClient == null) openServer();
            if (!requestSent) sendRequest();
            readReply();
            int code = getCode();
            String location = getHeaderField("location");
            if (retry || doOutput || !getInstanceFollowRedirects() || location == null || redirects >= 5
                || code != HTTP_MOVED_PERM && code != HTTP_MOVED_TEMP && code != HTTP_SEE_OTHER && code != 307 && code != 308)
                break;
            if (checking != null) checking.redirecting(this);
            close();
            clear();
            url = new URL(url, location);
            setPath();
            requestHeaderFields.remove("host");
            setRequestFields();
        }
        if (retry) return in;
        return checkMessage(cacheHeaders);
    }

    void sendRequest() throws IOException {
        setDefaultRequestFields();
        if (verbose) requestHeaderFields.dump(logStream);
        Support.sendMessage(networkClient.serverOutput, requestHeaderFields);
        networkClient.serverOutput.flush();
        requestSent = true;
    }

    /**
     * Sends the request fields and returns the stream of the request body, chunked unless a
     * Content-Length is given. The reply is read by checkInput.
     */
    public OutputStream getOutput() throws IOException {
        doOutput = true;
        connect();
        if (networkClient == null) openServer();
        setRequestMethod();
        boolean chunked = getRequestProperty("content-length") == null;
        if (chunked) setRequestProperty("Transfer-Encoding", "chunked");
        sendRequest();
        OutputStream out = networkClient.serverOutput;
        return sink = chunked ? new ChunkedOutputStream(out) : new FilterOutputStream(out) {
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                out.flush();
            }
        };
    }

    /**
     * Ends the request body and reads the reply.
     */
    public void checkInput() throws IOException {
        if (sink != null) sink.close();
        sink = null;
        networkClient.serverOutput.flush();
        readReply();
        inputDone = true;
    }

    /**
     * Compares the next bytes of the stream with the prefix, leaving them unread. Returns 0 when
     * they match, -1 at the end of the stream, else 1.
     */
    public int check(BufferedInputStream in, String prefix) throws IOException {
        in.mark(prefix.length());
        try {
            for (int i = 0; i < prefix.length(); i++) {
                int c = in.read();
                if (c == -1) return -1;
                if (c != prefix.charAt(i)) return 1;
            }
            return 0;
        } finally {
            in.reset();
        }
    }

    /**
     * Reads the status line and header fields of a reply and sets up the body stream.
     */
    void readReply() throws IOException {
        BufferedInputStream input = networkClient.serverInput;
        do {
            int c = check(input, "HTTP/");
            if (c == -1) throw new SocketException("Connection closed");
            if (c != 0) throw new IOException("Not an HTTP reply");
            try {
                headerFields = new HeaderList(input);
            } catch (ParseException e) {
                throw new IOException(e.toString());
            }
            responseCode = -1;
        } while (getCode() / 100 == 1);
        int code = getCode();
        if (verbose) headerFields.dump(logStream);
        String s = getHeaderField("content-length");
        contentLength = -1;
        try {
            if (s != null) contentLength = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
        }
        s = getHeaderField("last-modified");
        Date date = s != null ? Support.parse(s) : null;
        lastModified = date != null ? date.getTime() : 0;
        contentType = getHeaderField("content-type");
        s = getHeaderField("connection");
        mayKeepAlive = getHeaderField("").startsWith("HTTP/1.1") ? !"close".equalsIgnoreCase(s) : "keep-alive".equalsIgnoreCase(s);
        setRangeStartReceived();
        chunkedIn = null;
        limitIn = null;
        if (method.equals("HEAD") || code == HTTP_NO_CONTENT || code == HTTP_NOT_MODIFIED)
            in = limitIn = new LimitInputStream(input, 0);
        else if ((s = getHeaderField("transfer-encoding")) != null && s.toLowerCase().indexOf("chunked") != -1)
            in = chunkedIn = new ChunkedInputStream(input);
        else if (contentLength != -1)
            in = limitIn = new LimitInputStream(input, contentLength);
        else {
            in = input;
            mayKeepAlive = false;
        }
        // A gzip body that the caller did not ask for is decoded here.
        if ((s = getHeaderField("content-encoding")) != null && s.trim().equalsIgnoreCase("gzip")
            && getRequestProperty("accept-encoding") == null && code != HTTP_NOT_MODIFIED && !method.equals("HEAD")) {
            in = new GZIPFillInputStream(in);
            headerFields.remove("Content-Encoding");
            headerFields.remove("Content-Length");
            contentLength = -1;
        }
        headerList = new HeaderList();
        Support.copyHeaderList(headerFields, headerList);
        origin = in;
    }

    /**
     * The first and the last offset of a 206 reply, and the length of the entity.
     */
    long[] getContentRange() {
        String s = getCode() == HTTP_PARTIAL ? getHeaderField("content-range") : null;
        if (s != null) {
            StringTokenizer st = new StringTokenizer(s, " -/");
            try {
                st.nextToken();
                return new long[] {Long.parseLong(st.nextToken()), Long.parseLong(st.nextToken()), Long.parseLong(st.nextToken())};
            } catch (RuntimeException e) {
            }
        }
        return null;
    }

    void setRangeStartReceived() {
        long[] range = getContentRange();
        rangeStartReceived = range != null ? range[0] : 0;
    }

    /**
     * Status code of headerFields, or -1.
     */
    int getCode() {
        String s = headerFields != null ? headerFields.getHeaderValue("") : null;
        if (s == null) return -1;
        StringTokenizer st = new StringTokenizer(s);
        try {
            st.nextToken();
            return Integer.parseInt(st.nextToken());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public int getResponseCode() throws IOException {
        if (headerFields == null) getInputStream();
        return getCode();
    }

    /**
     * A reply of 401 with a Basic challenge for the realm and a short HTML body.
     */
    public InputStream getUnauthorizedStream(String realm) throws IOException {
        realm = realm != null ? realm.replace('\r', ' ').replace('\n', ' ').replace('"', '\'').trim() : "";
        byte[] body = ("<html><head><title>401 Unauthorized</title></head><body><h1>401 Unauthorized</h1>"
                       + Support.htmlString(realm) + "</body></html>\n").getBytes(charsetName);
        headerFields = new HeaderList();
        headerFields.append(new Header("", protocol + " 401 Unauthorized"));
        headerFields.append(new Header("WWW-Authenticate", "Basic realm=\"" + realm + "\""));
        headerFields.append(new Header("Content-Type", "text/html"));
        headerFields.append(new Header("Content-Length", body.length));
        contentLength = body.length;
        responseCode = -1;
        inputDone = true;
        return in = new ByteArrayInputStream(body);
    }

    // Reply fields

    HeaderList headers() {
        if (headerFields == null && !inputDone) {
            try {
                getInputStream();
            } catch (IOException e) {
            }
        }
        return headerFields;
    }

    public String getHeaderField(String name) {
        HeaderList h = headers();
        return h != null ? h.getHeaderValue(name) : null;
    }

    Header getHeaderEntry(int n) {
        HeaderList h = headers();
        if (h != null)
            for (Header e : h)
                if (n-- == 0) return e;
        return null;
    }

    public String getHeaderField(int n) {
        Header h = getHeaderEntry(n);
        return h != null ? h.getValue() : null;
    }

    public String getHeaderFieldKey(int n) {
        Header h = getHeaderEntry(n);
        return h != null && !h.getName().equals("") ? h.getName() : null;
    }

    public Map<String, List<String>> getHeaderFields() {
        HeaderList h = headers();
        return h != null ? h : new HeaderList();
    }

    /**
     * The length and the date of the reply read so far; unlike the other fields they do not
     * start the reply, as the cache threads ask for them while a request is being written.
     */
    public int getContentLength() {
        String s;
        if (contentLength == -1 && headerFields != null && (s = headerFields.getHeaderValue("content-length")) != null) {
            try {
                contentLength = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
            }
        }
        return contentLength;
    }

    public long getLastModified() {
        String s;
        Date date;
        if (lastModified == 0 && headerFields != null && (s = headerFields.getHeaderValue("last-modified")) != null
            && (date = Support.parse(s)) != null)
            lastModified = date.getTime();
        return lastModified;
    }

    public String getContentType() {
        String s = getHeaderField("content-type");
        return s != null ? s : contentType;
    }

    // The cache

    /**
     * Chooses the cache file cacheRoot/host[#port]/path[?query]. A complete file checked within
     * the refreshing interval is served at once; an older one is reloaded with If-Modified-Since.
     */
    public boolean checkCacheFile(String cacheRoot, int defaultPort) throws IOException {
        String name = cacheRoot + url.getHost().toLowerCase() + (url.getPort() != -1 && url.getPort() != defaultPort ? "#" + url.getPort() : "")
            + (path.startsWith("/") ? "" : "/") + path + (path.endsWith("/") ? "_" : "") + (query != null ? "?" + query : "");
        cacheFile = new OwnFile(name.replace('/', File.separatorChar));
        if (!useCaches || doOutput) return false;
        checkCacheCleaning();
        if (!cacheFile.isFile()) {
            cacheFile.getParentFile().mkdirs();
            return false;
        }
        if (cacheFile.isOffline()) {
            cacheFile.setReadAndWrite();
            if (getRequestProperty("range") == null) {
                setRequestProperty("Range", "bytes=" + getCacheLength() + "-");
                resuming = true;
            }
            return false;
        }
        if (!reloadNeeded() && System.currentTimeMillis() - cacheFile.lastAccess() < getCacheRefreshingInterval()
            && setCacheFile(cacheHeaders))
            return true;
        if (ifModifiedSince == 0 && getRequestProperty("if-modified-since") == null && getRequestProperty("range") == null) {
            setRequestProperty("If-Modified-Since", Support.format(new Date(cacheFile.lastModified())));
            conditional = true;
        }
        cacheFile.setReadAndWrite();
        return false;
    }

    /**
     * Length of the entity in the cache file, without the header block at its head when
     * cacheHeaders is set.
     */
    long getCacheLength() throws IOException {
        long length = cacheFile.length();
        if (cacheHeaders && length > 0) {
            CountInputStream cin = new CountInputStream(new BufferedInputStream(new FileInputStream(cacheFile)));
            try {
                new HeaderList(cin);
                length -= cin.getCount();
            } catch (ParseException e) {
            } finally {
                cin.close();
            }
        }
        return length;
    }

    /**
     * The message cache: element name of the entity that an EntityCache keeps under dir.
     */
    public boolean checkCacheFile(String dir, String name) throws IOException {
        cacheFile = new OwnFile((dir + "." + name).replace('/', File.separatorChar));
        return (useCaches || checkCaches) && !reloadNeeded() && setCacheFile(true);
    }

    public void setCheckCaches(boolean b) {
        checkCaches = b;
    }

    /**
     * Opens the cache file as the reply, reading its header block when cacheHeaders is set, and
     * sets contentLength to the length of the entity in it. True when the file is complete; then
     * the reply is served from it.
     */
    public boolean setCacheFile(boolean cacheHeaders) throws IOException {
        if (cacheFile == null || !cacheFile.isFile()) return false;
        BufferedInputStream fin = new BufferedInputStream(new FileInputStream(cacheFile));
        long length = cacheFile.length();
        HeaderList h = null;
        if (cacheHeaders) {
            CountInputStream cin = new CountInputStream(fin);
            try {
                h = new HeaderList(cin);
            } catch (ParseException e) {
                fin.close();
                return false;
            }
            length -= cin.getCount();
        }
        contentLength = (int)length;
        if (cacheFile.isOffline()) {
            fin.close();
            return false;
        }
        headerFields = new HeaderList();
        headerFields.append(new Header("", protocol + " 200 OK"));
        if (h != null) {
            for (Header e : h)
                if (!e.getName().equals("") && !e.getName().equalsIgnoreCase("transfer-encoding")
                    && !e.getName().equalsIgnoreCase("content-length"))
                    headerFields.append(e);
        }
        if (headerFields.getHeaderValue("content-type") == null) {
            String type = guessContentType(path);
            if (type == null) type = guessContentTypeFromStream(fin);
            headerFields.append(new Header("Content-Type", type != null ? type : "content/unknown"));
        }
        if (headerFields.getHeaderValue("last-modified") == null)
            headerFields.append(new Header("Last-Modified", Support.format(new Date(cacheFile.lastModified()))));
        headerFields.append(new Header("Content-Length", contentLength));
        lastModified = 0;
        lastModified = getLastModified();
        headerList = new HeaderList();
        Support.copyHeaderList(headerFields, headerList);
        responseCode = -1;
        cacheFile.setLastTimes(System.currentTimeMillis(), cacheFile.lastModified());
        in = origin = fin;
        inputDone = cached = true;
        return true;
    }

    /**
     * Serves a 304 reply to the cache's own conditional request from the cache file. Otherwise a
     * complete reply that may be kept is copied into the cache file by a pooled CacheFillingThread,
     * and the caller reads it through a pipe (or nothing, when only the cache is filled). A partial
     * cache file is continued by a 206 reply from its end, and then the caller gets the whole
     * entity; any other reply replaces it. With cacheHeaders a new cache file begins with the
     * header block of the reply.
     */
    public InputStream checkMessage(boolean cacheHeaders) throws IOException {
        int code = getCode();
        if (conditional && code == HTTP_NOT_MODIFIED) {
            conditional = false;
            closeStreams();
            if (setCacheFile(OwnURLConnection.cacheHeaders)) return in;
        }
        setRangeStartReceived();
        if (useCaches && cacheFile != null && cacheFile.isOffline() && !(Thread.currentThread() instanceof CacheFillingThread)) {
            long[] range = getContentRange();
            if (range == null || range[0] != getCacheLength()) cacheFile.delete();
            else if (resuming) {
                headerFields.replace(new Header("", protocol + " 200 OK"));
                headerFields.remove("Content-Range");
                headerFields.replace(new Header("Content-Length", contentLength = (int)range[2]));
                responseCode = -1;
                rangeStart = 0;
                code = HTTP_OK;
            }
        }
        String s = getHeaderField("cache-control"), p = getHeaderField("pragma");
        if (!useCaches || cacheFile == null || doOutput || cached || in == null
            || Thread.currentThread() instanceof CacheFillingThread
            || code != HTTP_OK && !(code == HTTP_PARTIAL && cacheFile.isOffline())
            || s != null && (s.toLowerCase().indexOf("no-cache") != -1 || s.toLowerCase().indexOf("no-store") != -1)
            || p != null && p.toLowerCase().indexOf("no-cache") != -1
            || cacheFile.isDirectory() || !cacheFile.getParentFile().isDirectory())
            return in;
        CacheFillingThread thread;
        synchronized (OwnURLConnection.class) {
            if (cachePool == null) {
                cachePool = new CachePool();
                cachePool.threadPool = new ThreadPool(60000);
                cachePool.poolThread = new CacheFillingThread(null);
            }
            thread = (CacheFillingThread)cachePool.poolThread;
            thread.setup(this);
            thread.cacheHeaders = cacheHeaders;
            thread.in = null;
            thread.out = null;
            if (!fillCaches) thread.in = new PipedInputStream(thread.out = new PipedOutputStream(), Support.bufferLength);
            filling = thread;
            cachePool.poolThread = cachePool.threadPool.reserve(thread);
        }
        return in = fillCaches ? null : new BufferedInputStream(thread.in);
    }

    /**
     * Starts cleaning the cache root of files not accessed within the interval.
     */
    public static long cleanCache(ServletContext servletContext, String cacheRoot, long interval) {
        long now = System.currentTimeMillis();
        OwnFile dir = new OwnFile(cacheRoot.replace('/', File.separatorChar));
        if (dir.isDirectory()) new CacheCleaning(servletContext, dir, now - interval).start();
        return now;
    }

    /**
     * Removes "." and ".." segments of a path.
     */
    public static String normalize(String path) {
        if (path.indexOf('.') == -1) return path;
        String[] segments = path.split("/", -1);
        List<String> result = new ArrayList<>();
        int root = path.startsWith("/") ? 1 : 0;
        for (int i = 0; i < segments.length; i++) {
            String s = segments[i];
            if (s.equals(".") || s.equals("..")) {
                if (s.equals("..") && result.size() > root) result.remove(result.size() - 1);
                if (i == segments.length - 1) result.add("");
            } else result.add(s);
        }
        return String.join("/", result);
    }

    // Logging

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public void log(String msg) {
        log(servletContext, msg);
    }

    public void log(String msg, Throwable t) {
        log(servletContext, msg, t);
    }

    public static void log(ServletContext servletContext, String msg) {
        if (servletContext != null) servletContext.log(msg);
        else System.err.println(msg);
    }

    public static void log(ServletContext servletContext, String msg, Throwable t) {
        if (servletContext != null) servletContext.log(msg, t);
        else {
            System.err.println(msg);
            t.printStackTrace();
        }
    }

    // Listings

    static String listLine(Date date, String size, String url, String target, String name, boolean mobile) {
        String link = url != null ? "<a href=\"" + url + "\"" + (target != null ? " target=\"" + target + "\"" : "") + ">" + name + "</a>" : name;
        if (mobile) return link + "</span><br>\n";
        return (date != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date) : "") + "</span><span class=\"listcolumn\">"
            + (size != null ? size : "") + "</span>" + link + "<br>\n";
    }

    /**
     * Writes the rest of a listing row begun with &lt;span class="listcolumn0"&gt;: date, size or
     * description, and the link.
     */
    public static void writeLine(OutputStream out, Date date, String descr, String url, String target, String name,
                                 String charsetName, boolean mobile) throws IOException {
        Support.writeBytes(out, listLine(date, descr, url, target, name, mobile), charsetName);
    }

    /**
     * A row of a mail listing; a multipart message is marked with "+".
     */
    public static void writeLine(OutputStream out, Date date, boolean multipart, String size, String url, String target,
                                 String name, String charsetName, boolean mobile) throws IOException {
        writeLine(out, date, (multipart ? "+" : "") + (size != null ? size : ""), url, target, name, charsetName, mobile);
    }

    public static void writeLine(PrintWriter out, Date date, String size, String url, String target, String name, boolean brief) {
        out.print(listLine(date, size, url, target, name, brief));
    }

    // Resources

    public static ResourceBundle getMessages(String baseName) {
        return ResourceBundle.getBundle(baseName);
    }

    /**
     * The bundle of the first language of Accept-Language that has one, else the default.
     */
    public static ResourceBundle getLanguage(HttpServletRequest req, HttpServletResponse res, ResourceBundle defaultMessages,
                                             String baseName) {
        Enumeration<Locale> locales = req.getLocales();
        while (locales != null && locales.hasMoreElements()) {
            Locale locale = locales.nextElement();
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale);
                if (bundle.getLocale().getLanguage().equals(locale.getLanguage())) return bundle;
            } catch (MissingResourceException e) {
            }
        }
        return defaultMessages;
    }

    // Authentication and cookies

    public static String basicCredentials(String user, String password) {
        try {
            return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("ISO-8859-1"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String hash(MessageDigest md5, String s) {
        md5.reset();
        try {
            return Support.toHexString(md5.digest(s.getBytes("ISO-8859-1"))).toLowerCase();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Digest response of RFC 2069: MD5(MD5(user:realm:password):nonce:MD5(method:uri)).
     */
    public static String compute(MessageDigest md5, String user, String realm, String password, String nonce,
                                 String method, String uri) {
        return hash(md5, hash(md5, user + ":" + realm + ":" + password) + ":" + nonce + ":" + hash(md5, method + ":" + uri));
    }

    public static String cookieSetHeader(Cookie cookie) {
        StringBuilder b = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
        if (cookie.getMaxAge() >= 0) {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            b.append("; Expires=").append(f.format(new Date(System.currentTimeMillis() + cookie.getMaxAge() * 1000L)));
        }
        if (cookie.getDomain() != null) b.append("; Domain=").append(cookie.getDomain());
        if (cookie.getPath() != null) b.append("; Path=").append(cookie.getPath());
        if (cookie.getSecure()) b.append("; Secure");
        return b.toString();
    }

    public Cookie[] getCookies(HeaderList fields) {
        List<Cookie> cookies = new ArrayList<>();
        for (Header h : fields) {
            if (!h.getName().equalsIgnoreCase("cookie")) continue;
            StringTokenizer st = new StringTokenizer(h.getValue(), ";");
            while (st.hasMoreTokens()) {
                String s = st.nextToken().trim();
                int i = s.indexOf('=');
                try {
                    if (i > 0) cookies.add(new Cookie(s.substring(0, i), s.substring(i + 1)));
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return cookies.toArray(new Cookie[cookies.size()]);
    }

    /**
     * The time after which items are new: the given date, else the time kept in the cookie set
     * by setTime, else 0.
     */
    public long getTime(String date, Cookie[] cookies) {
        Date d;
        if (date != null && (d = parse(date)) != null) return d.getTime();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (cookies[i].getName().equals("time")) {
                try {
                    return Long.parseLong(cookies[i].getValue());
                } catch (NumberFormatException e) {
                }
            }
        }
        return 0;
    }

    /**
     * Keeps the time of this listing in a cookie of the reply.
     */
    public void setTime() {
        headerFields.append(new Header("Set-Cookie", "time=" + System.currentTimeMillis()));
    }

    // Mail and news messages

    public Date parse(String date) {
        return date != null ? Support.parse(date) : null;
    }

    /**
     * Puts the address of "Name &lt;user@host&gt;" in out[0] (with the host added to a bare user)
     * and the name in out[1].
     */
    public static String[] getAddress(String[] out, String address, String host) {
        out[0] = out[1] = null;
        if (address == null) return out;
        try {
            InternetAddress[] a = InternetAddress.parseHeader(Support.decodeWords(address), false);
            if (a.length > 0) {
                out[0] = a[0].getAddress();
                out[1] = a[0].getPersonal();
            }
        } catch (AddressException e) {
            out[0] = address.trim();
        }
        if (out[0] != null && out[0].indexOf('@') == -1 && host != null && !out[0].equals("")) out[0] += "@" + host;
        return out;
    }

    /**
     * Puts the sender of the message in out, and returns the address to reply to.
     */
    public static String getAddress(HeaderList header, String[] out, String host) {
        getAddress(out, header.getHeaderValue("from"), host);
        String replyTo = header.getHeaderValue("reply-to");
        return replyTo != null ? getAddress(new String[2], replyTo, host)[0] : out[0];
    }

    /**
     * The other recipients of the message, leaving out the given addresses: To and Cc addresses
     * in out[0] and out[1], and their names, when out has room, in out[2] and out[3].
     */
    public static void getOthers(HeaderList header, String address, String other, String host, String[] out) {
        String[] fields = {"to", "cc"};
        for (int i = 0; i < 2; i++) {
            StringBuilder addresses = new StringBuilder(), names = new StringBuilder();
            String value = header.getHeaderValue(fields[i]);
            if (value != null) {
                try {
                    InternetAddress[] a = InternetAddress.parseHeader(Support.decodeWords(value), false);
                    for (int j = 0; j < a.length; j++) {
                        String s = getAddress(new String[2], a[j].toString(), host)[0];
                        if (s == null || s.equalsIgnoreCase(address) || s.equalsIgnoreCase(other)) continue;
                        addresses.append(addresses.length() > 0 ? "," : "").append(s);
                        names.append(names.length() > 0 ? ", " : "").append(a[j].getPersonal() != null ? a[j].getPersonal() : s);
                    }
                } catch (AddressException e) {
                }
            }
            out[i] = addresses.length() > 0 ? addresses.toString() : null;
            if (out.length > i + 2) out[i + 2] = names.length() > 0 ? names.toString() : null;
        }
    }

    /**
     * Takes the subject and the transfer decoder of a message header into subject and decoder,
     * and its entity fields into fields. A rendered message (full) becomes HTML. Returns false
     * when there is no header.
     */
    public boolean getHeader(InputStream in, HeaderList header, HeaderList fields, boolean full) throws IOException, ParseException {
        if (header == null) return false;
        String s = header.getHeaderValue("subject");
        subject = s != null ? Support.decodeWords(s) : null;
        decoder = Support.getHeader(header, fields);
        if (in != null && full) {
            fields.replace(new Header("Content-Type", "text/html; charset=" + charsetName));
            fields.remove("Content-Length");
        }
        return true;
    }

    /**
     * Renders a message as HTML: the header when asked (showHeader), then the body with its parts
     * stored in the entity cache and linked under path. A plain message (html false) is copied.
     */
    public void decode(InputStream source, OutputStream out, OwnNetworkClient nc, HeaderList header, HeaderList fields,
                       CharacterDecoder decoder, String cacheName, String servletHref, String path, boolean showHeader,
                       boolean links, boolean form, boolean html) throws IOException, ParseException {
        if (!html) {
            byte[] buffer = new byte[Support.bufferLength];
            for (int n; (n = source.read(buffer)) > 0;) out.write(buffer, 0, n);
            return;
        }
        OutputStream htmlOut = Support.getHtmlOutputStream(out, servletHref != null ? servletPathTable : null, charsetName);
        Support.writeBytes(out, "<html><head><title>" + (subject != null ? Support.htmlString(subject) : "")
                           + "</title></head><body>\n", charsetName);
        if (showHeader) Support.writeHeader(out, htmlOut, header, charsetName, true);
        if (nc instanceof OwnJarClient)
            decodeArchive(cacheName, out, htmlOut, path, links);
        else
            // fields are those of the page made, so the body is read by the message header; the
            // links of a servlet's page keep its query
            Support.decodeBody(new FeederInputStream(this, source, nc), out, htmlOut, header, header, decoder, charsetName,
                               servletHref != null && query != null ? servletHref : path, new EntityCache(cacheName), true, links, false, null);
        htmlOut.flush();
        Support.writeBytes(out, "</body></html>\n", charsetName);
    }

    /**
     * Renders a message of the msg: store. Its archive holds the parts decoded already, those of a
     * multipart with their header in the stream; each is shown, or linked as path/key/1, which
     * fetches entry key.
     */
    void decodeArchive(String name, OutputStream out, OutputStream htmlOut, String path, boolean links)
        throws IOException, ParseException {
        EntityArchive archive = new EntityArchive(name);
        try {
            for (int i = 1, n = archive.getNumberOfElements(); i <= n; i++) {
                HeaderList h = new HeaderList();
                InputStream part = archive.load(String.valueOf(i), h);
                if (h.isEmpty()) h.setHeaders(part);
                h.remove("Content-Transfer-Encoding");
                Support.decodeBody(part, out, htmlOut, h, h, null, charsetName, path + i + "/", new EntityMemory(), true,
                                   links, false, null);
            }
        } finally {
            archive.close();
        }
    }

}

// EOF
