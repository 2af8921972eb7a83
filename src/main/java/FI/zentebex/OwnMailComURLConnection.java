package FI.zentebex;

import FI.zentebex.common.EntityCache;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.REException;
import FI.zentebex.common.RegexpPool;
import FI.zentebex.common.Support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

/**
 * An implementation of a mail.com mailbox connection.
 */
public class OwnMailComURLConnection extends OwnMsgURLConnection implements Cloneable {

    /**
     * Return the clone of this item
     *
     * @return the object
     */
    public Object clone() {
        // The clone shares the network client and the collected link list and keeps the login
        // state. It gets no mailUc or cookies of its own.
        OwnMailComURLConnection clone = new OwnMailComURLConnection(url);

        clone.networkClient = networkClient;
        clone.cachePath = cachePath;
        clone.host = host;
        clone.loggedIn = loggedIn;
        clone.urls = urls;
        return clone;
    }

    public synchronized HeaderList getHeader(OwnNetworkClient nc, MsgItem item) throws IOException, ParseException {
        return null;
    }

    public synchronized InputStream getEntity(OwnNetworkClient nc, MsgItem item) throws IOException, ParseException {
        mailUc.set(new URL("http", host, url.getPort(), "/mail/readmail.page?MsgId=" +
                    index + "&sort=SORTBYDATE"));
        return null;
    }

    void delete(MsgPipingThread piping) throws IOException {
        // The cache entry is keyed by the encoded uniqueID under the piping thread's cache path.
        EntityCache cache = new EntityCache(piping.cachePath + FI.zentebex.common.Support.encodePath(piping.uniqueID));
        cache.reset();
    }

    /**
     * Interval at which the cache is emptied. Default is once a day
     */
    public static long cacheCleaningInterval = 86400000l;

    /**
     * Time of the last cache cleaning.
     */
    public static long cacheCleaningTime = 0;

    /**
     * The path of the root of the disk cache.
     */
    public static String cacheRoot = "cache/pop3/";

    /**
     * Name of the default mail.com server.
     */
    public static String mailComServerHost = null;

    /**
     * The host of the proxy server.
     */
    public static String proxyHost = null;

    /**
     * Flag indicating whether caches will be used by default.
     */
    public static boolean defaultUseCaches = false;

    /**
     * Flag indicating that a proxy entry should be used when
     * connecting to the store.
     */
    public static boolean useProxy = false;

    /**
     * The port of the proxy server
     */
    public static int proxyPort = 80;

    /**
     * Cleans the disk cache and records the cleaning time.
     * @param context the servlet context.
     */
    public static void cleanCache(ServletContext context) {
        cacheCleaningTime = cleanCache(context, cacheRoot, cacheCleaningInterval);
    }

    OwnHttpURLConnection mailUc;

    Cookie[] cookies;

    /**
     * Path of the disk cache where messages are stored.
     */
    String cachePath;

    /**
     * Hostname of the server, if it is to be connected.
     */
    String host;

    /**
     * Reference to the mail piping thread used by this request.
     */
    MsgPipingThread piping;

    URL mailUrl;

    /**
     * Patterns of the message links to collect.
     */
    RegexpPool nameParts[];

    boolean forward = false;

    /**
     * Message links in the mailbox page,
     * as they were located by the parser
     */
    Vector<URL> urls = new Vector<>();

    /**
     * Creates a mail.com mailbox URL connection for the given URL.
     * @param url the URL from which the attributes for the connection
     * are derived.
     */
    public OwnMailComURLConnection(URL url) {
        super(url);
    }

    /**
     * Checks whether the disk cache is yet valid. If not, it is emptied.
     */
    public void checkCacheCleaning() {
        // A negative interval disables cleaning. The default 86400000 ms is 24 hours.
        if (cacheCleaningInterval >= 0l && System.currentTimeMillis() -
                cacheCleaningTime > cacheCleaningInterval) {
            cleanCache(servletContext);
        }
    }

    /**
     * Connects to a server or accesses a cached item.
     * @exception IOException if no host is given or the connection fails
     */
    public void connect() throws IOException {

        // Host fallbacks in order: the URL host, then mailComServerHost, then the mailCom.host
        // system property. If none is set, the connection fails.
        if ((host = url.getHost()).equals("")) {
            if ((host = mailComServerHost) == null) {
                if ((host = System.getProperty("mailCom.host")) == null) {
                    throw new IOException("No host");
                }
            }
        }

        /* Derive username and password from an
         * Authorization header
         */
        getBasicCredentials();

        // The username is part of the cache path. The containment check rejects names that would
        // resolve outside cacheRoot, such as ones containing "..".
        cachePath = cacheRoot + host.toLowerCase() + "/" + username + "/";
        if (!isWithin(cacheRoot, cachePath)) {
            throw new IOException("Invalid username");
        }

        /* Serve from the disk cache when possible.
         */
        StringTokenizer st = new StringTokenizer(path, "/");
        int tokenCount = st.countTokens();
        boolean cached = false;
        // The first path segment is skipped and must not contain "@". The second segment names the
        // cache directory, and an optional third names the file. Two-segment paths use the cache
        // only when useCaches is set, while three or more always try it.
        if ((tokenCount > 1 && useCaches || tokenCount > 2) &&
                st.nextToken().indexOf((int) '@') == -1) {
            String dir = cachePath + st.nextToken();
            String name = tokenCount > 2 ? st.nextToken() : "";
            cached = isWithin(cachePath, dir) && isWithin(cachePath, dir + "/" + name) &&
                    checkCacheFile(dir, name);
        }
        if (cached || networkClient != null) {
            return;
        }
        // Only links to readmail.page on this host and port are collected from the mailbox page.
        nameParts = new RegexpPool[]{new RegexpPool(), null};
        try {
            nameParts[0].add(new URL("http", host, url.getPort(), "/mail/readmail.page").toString(), Boolean.TRUE);
        } catch (REException e) {
            throw new IOException(e.toString());
        }

        mailUc = new OwnHttpURLConnection(mailUrl = new URL("http", host, url.getPort(),
                "/member/login.page"));
        mailUc.connect();
    }

    private static boolean isWithin(String base, String path) throws IOException {
        String b = new File(base).getCanonicalPath();
        String p = new File(path).getCanonicalPath();
        return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    /**
     * Logs in to the mail.com session with a username and a password
     */
    public void login() throws IOException {
        if (loggedIn) {
            return;
        }
        // Empty credentials raise a LoginException carrying the server realm, so the caller can
        // ask for credentials.
        if (username.equals("") || password.equals("")) {
            throw new LoginException("No username or password", mailUc.networkClient.makeRealm());
        }

        Vector<HtmlForm> forms = new Vector<>();

        InputStream page = mailUc.getInputStream();

        /* Parse the login page for its forms.
         */
        try {
            parse(page, null, null, (Vector) forms, mailUrl, null,
                    new HashMap(), null, null, null, null, null, null, true, false);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and loggedIn stays false.
            Thread.currentThread().interrupt();
            return;
        }

        if (forms.isEmpty()) {
            throw new IOException("Login form not found");
        }

        HtmlForm f = forms.firstElement();
        Enumeration e1 = f.getNames().elements();

        StringBuffer query1 = new StringBuffer();
        while (e1.hasMoreElements()) {
            if (query1.length() > 0) {
                query1.append('&');
            }
            String name = (String) e1.nextElement();
            // Field names are matched case-insensitively. All other fields are resubmitted with
            // the values found in the form.
            if (name.equalsIgnoreCase("login_id")) {
                query1.append(URLEncoder.encode(name, charsetName)).append('=').append(URLEncoder.encode(username, charsetName));
            } else if (name.equalsIgnoreCase("password")) {
                query1.append(URLEncoder.encode(name, charsetName)).append('=').append(URLEncoder.encode(password, charsetName));
            } else {
                Object value = f.getField(name);
                String v;

                // A name that appears more than once holds a Vector. Each occurrence consumes its
                // first value, so repeated names submit successive values.
                if (value instanceof Vector) {
                    v = (String) ((Vector) value).firstElement();
                    ((Vector) value).removeElementAt(0);
                } else {
                    v = (String) value;
                }
                query1.append(URLEncoder.encode(name, charsetName)).append('=').append(URLEncoder.encode(v, charsetName));
            }
        }

        mailUc.set(mailUc.getURL());
        mailUc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // URL encoding leaves only ASCII characters, so the character count equals the byte count.
        mailUc.setRequestProperty("Content-Length", String.valueOf(query1.length()));

        OutputStream out = mailUc.getOutputStream();
        Support.writeBytes(out, query1.toString(), null);
        out.flush();

        InputStream in = mailUc.getInputStream();

        /* Before reading, retrieve the cookies.
         */
        cookies = getCookies((HeaderList) mailUc.getHeaderFields());

        /* Read the rest of the reply.
         */
        byte[] data = new byte[Support.bufferLength];
        // The body is read to its end and discarded, so the login reply is fully consumed before
        // the session is used.
        while (in.read(data) > 0) {
            ;
        }

        loggedIn = true;
        // After login, replies come from the live session rather than the disk cache.
        useCaches = false;
    }

    /**
     * Disconnects the HTTP connection and closes this connection.
     */
    public void close() {
        if (mailUc != null) {
            // The HTTP connection is released before the base connection closes.
            mailUc.disconnect();
            mailUc = null;
        }
        super.close();
    }

    /**
     * Gets the input stream for the operation.
     * @return the opened stream for the operation.
     * @exception IOException if an I/O error occurs (typically,
     * if the socket was closed by the server)
     */
    public InputStream getInputStream() throws IOException {
        if (inputDone) {
            return in;
        }
        if (doOutput) {
            // For output requests, no mailbox page is fetched.
            return super.getInputStream();
        }

        mailUc.set(new URL("http", host, url.getPort(), "/mail/mailbox.page?folder=Inbox"));
        InputStream in = mailUc.getInputStream();
        try {
            // Links matching nameParts are collected into urls before the base class produces the
            // response.
            parse(in, urls, null, null, mailUrl, nameParts, new HashMap(), null, null, null, null, null, null, true, false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // When interrupted, the flag is restored and null is returned instead of a stream.
            return null;
        }
        return super.getInputStream();
    }

    /**
     * Sets the default use caches
     * @param value the new value
     */
    public void setDefaultUseCaches(boolean value) {
        defaultUseCaches = value;
    }

    /**
     * Gets the default use caches.
     * @return the current value
     */
    public boolean getDefaultUseCaches() {
        return defaultUseCaches;
    }

    public int getDefaultPort() {
        return 80;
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

    /**
     * Sets the interval at which the disk cache will be cleaned
     * by the connector.
     * @param milliSeconds the interval between two cleaning operations
     */
    public void setCacheCleaningInterval(long milliSeconds) {
        cacheCleaningInterval = milliSeconds;
    }
}
