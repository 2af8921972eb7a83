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
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.servlet.ServletContext;

/**
 * An implementation of a LDAP protocol connection.
 */
public class OwnLdapURLConnection extends OwnURLConnection {

    /**
     * Initial port to connect.
     */
    public static final int LDAP_PORT = 389;

    /**
     * Interval at which the cache is emptied.
     */
    public static long cacheCleaningInterval = 86400000l;

    /**
     * Time of the last cache cleaning.
     */
    public static long cacheCleaningTime = 0;

    /**
     * The path of the root of the disk cache.
     */
    public static String cacheRoot = "cache/ldap/";

    /**
     * Flag indicating whether caches will be used by default.
     */
    public static boolean defaultUseCaches = false;

    /**
     * Flag indicating that a proxy entry should be used before
     * connecting to the store.
     */
    public static boolean useProxy = false;

    /**
     * The Host of the proxy server that is used.
     */
    public static String proxyHost = null;

    /**
     * The port of the proxy server that is used.
     */
    public static int
    proxyPort = 80;

    /**
     * Name of the default LDAP server.
     */
    public static String ldapServerHost = null;

    /**
     * Descriptive version of this component.
     */
    public static String version = "FI.zentebex.OwnLdapURLConnection/2000-5-10";

    /**
     * Cleans the disk cache and records the cleaning time.
     * @param context the servlet context.
     */
    public static void cleanCache(ServletContext context) {
        // Stores the time returned by the shared cleanCache helper, which checkCacheCleaning later
        // compares against the interval.
        cacheCleaningTime = cleanCache(context, cacheRoot, cacheCleaningInterval);
    }

    /**
     * Reference to the JNDI-provided object that is
     * in charge of the search results stream.
     */
    InitialLdapContext ldapContext = null;

    /**
     * Reference to the LDAP piping thread used by this request.
     */
    LdapPipingThread piping = null;

    /**
     * Array of attributes requested to search,
     * or null for all.
     */
    String[] attributeArray = null;

    /**
     * Starting point of the return result, as indicated by the query
     * criteria "from" or a null to take the answer from the beginning.
     */
    String from = null;

    /**
     * Hostname of the server, if it is to be connected.
     */
    String host = null;

    /**
     * Scope of the search, which indicates whether the
     * search is to be extended to child nodes, or the return result
     * is to consists of a single node or item.
     */
    String scope = null;

    /**
     * Filter that will select only the entries that
     * match.
     */
    String filter = null;

    /**
     * Maximum number of entries that will be allowed to
     * be returned as a result of the search criteria.
     */
    long count = 0;

    /**
     * Creates a LDAP URL connection for the given URL.
     * @param url the URL from which the attributes for the connection
     * are derived.
     */
    public OwnLdapURLConnection(URL url) {
        super(url);
    }

    /**
     * Checks whether the disk cache is yet valid. If not, it is emptied.
     */
    public void checkCacheCleaning() {
        // A negative interval disables cleaning. The default 86400000 ms cleans at most once every
        // 24 hours.
        if (cacheCleaningInterval >= 0l && System.currentTimeMillis() -
            cacheCleaningTime > cacheCleaningInterval)
            cleanCache(servletContext);
    }

    /**
     * Gets the current version.
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Opens the connection to a non-cached LDAP server.
     * @exception IOException if LDAP server cannot be accessed.
     */
    public void open() throws IOException {

        // Through a proxy, the LDAP query is not parsed here, and the proxy connection is made
        // only once per instance.
        if (useProxy) {
            if (networkClient != null)
                return;
            proxyConnect(proxyHost, proxyPort);
            return;
        }
        // An existing context means the query has already been parsed and bound, so repeated calls
        // are no-ops.
        if (ldapContext != null)
            return;

        attributeArray = null;
        scope = "";
        filter = "";
        String bindname = null;
        boolean bindcritical = false;

        // The query follows the LDAP URL layout attributes?scope?filter?extensions?params.
        // Delimiters are returned as tokens, so an empty field shows up as a bare "?". For
        // example, "cn,mail?sub?(uid=x)" gives attributes [cn, mail], scope "sub" and filter
        // "(uid=x)". Missing trailing fields keep the defaults set above.
        parsing:
        if (query != null) {

            /* First the attributes.
             */
            StringTokenizer st = new StringTokenizer(query, "?", true);
            if (st.hasMoreTokens()) {
                String t = st.nextToken();

                if (!t.equals("?")) {
                    StringTokenizer st1 = new StringTokenizer(t, ",");
                    attributeArray = new String[st1.countTokens()];
                    for (int i = 0; i < attributeArray.length; i++)
                        attributeArray[i] =
                            URLDecoder.decode(st1.nextToken().trim(), charsetName);
                    // Leaving attributeArray null asks the search for all attributes rather than
                    // none.
                    if (attributeArray.length == 0)
                        attributeArray = null;
                    if (!st.hasMoreTokens())
                        break parsing;
                    st.nextToken();
                }

                /* The second parameter is the scope.
                 */
                if (st.hasMoreTokens()) {
                    t = st.nextToken();

                    if (!t.equals("?")) {
                        scope = URLDecoder.decode(t, charsetName).toLowerCase().trim();
                        if (!st.hasMoreTokens())
                            break parsing;
                        st.nextToken();
                    }

                    /* And here is a filter */
                    if (st.hasMoreTokens()) {
                        t = st.nextToken();

                        if (!t.equals("?")) {
                            filter = URLDecoder.decode(t, charsetName).trim();
                            if (!st.hasMoreTokens())
                                break parsing;
                            st.nextToken();
                        }

                        if (st.hasMoreTokens()) {
                            t = st.nextToken();

                            /* And here are one or more extensions */
                            if (!t.equals("?")) {
                                // Extensions are split on commas, so a comma inside a value must
                                // be percent-encoded. A leading "!" marks an extension as
                                // critical.
                                StringTokenizer st1 = new StringTokenizer(t, ",");
                                while (st1.hasMoreTokens()) {
                                    StringTokenizer st2 =
                                        new StringTokenizer(st1.nextToken(), "=");
                                    if (!st2.hasMoreTokens())
                                        continue;

                                    String extension = URLDecoder.decode(st2.nextToken(), charsetName)
                                             .toLowerCase();
                                    boolean critical = false;
                                    if (extension.startsWith("!")) {
                                        critical = true;
                                        extension = extension.substring(1);
                                    }

                                    if (extension.equals("bindname")) {
                                        // Switching the delimiter to "" returns the rest of the
                                        // token, including the "=". For "bindname=cn=x" that is
                                        // "=cn=x", and substring(1) leaves "cn=x", so the value
                                        // may itself contain "=".
                                        if (st2.hasMoreTokens())
                                            bindname = URLDecoder.decode(st2.nextToken("").substring(1),
                                                                         charsetName).trim();
                                        bindcritical = critical;
                                        // A critical bindname cannot fall back to an anonymous
                                        // bind, so without a password the request ends with an
                                        // unauthorized response instead of a search.
                                        if (bindcritical && (password == null || password.equals(""))) {
                                            inputDone = true;
                                            in = getUnauthorizedStream("Critical bindname");
                                            return;
                                        }
                                    } else if (critical)
                                        throw new IOException("Unknown critical extension");
                                }
                                if (!st.hasMoreTokens())
                                    break parsing;
                                st.nextToken();
                            }

                            /* Check for other parameters, and try to map them into fields.
                             */
                            if (st.hasMoreTokens()) {
                                t = st.nextToken();

                                if (!t.equals("?")) {
                                    HashMap params = new HashMap();
                                    parseQuery(t, params);
                                    String s;

                                    // A non-numeric count throws NumberFormatException out of
                                    // open.
                                    s = (String)params.get("count");
                                    if (s != null)
                                        count = Long.parseLong(s);
                                    if ((s = (String)params.get("from")) != null)
                                        from = s;
                                }
                            }
                        }
                    }
                }
            }
        }

        /* Once the parameters has been processed,
         * complete the host specification.
         */
        Hashtable env = new Hashtable();
        env.put(InitialContext.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Without a host, no provider URL is set and the JNDI defaults decide which server is
        // used. The port is added only when the URL names one.
        if (host != null)
            env.put(InitialContext.PROVIDER_URL, "ldap://" + host + (url.getPort() != -1 ?
                                                                     (":" + url.getPort()) : ""));
        env.put(InitialContext.REFERRAL, "follow");

        /* Check factory authentication properties.
         */
        if (username == null || username.equals(""))
            username = bindname;
        if (username != null && !username.equals("")) {
            env.put(InitialContext.SECURITY_PRINCIPAL, username);
            if (password != null)
                env.put(InitialContext.SECURITY_CREDENTIALS, password);
            // A system-wide authentication setting is not overridden.
            if (System.getProperty(InitialContext.SECURITY_AUTHENTICATION) == null)
                env.put(InitialContext.SECURITY_AUTHENTICATION, "simple");
        }
        // At most two attempts are made. A failed bind with a non-critical principal is retried
        // anonymously, and because the second try has no principal, its failure reaches the error
        // handling below.
        for (;;) {
            try {
                ldapContext = new InitialLdapContext(env, new Control[0]);
                break;
            } catch (NamingException e) {
                if (env.containsKey(InitialContext.SECURITY_PRINCIPAL) && !bindcritical) {
                    env.put(InitialContext.SECURITY_AUTHENTICATION, "none");
                    env.remove(InitialContext.SECURITY_PRINCIPAL);
                    env.remove(InitialContext.SECURITY_CREDENTIALS);
                    continue;
                }
                // Authentication failures become an unauthorized response stream. Other naming
                // errors become an IOException.
                if (e instanceof AuthenticationException) {
                    inputDone = true;
                    in = getUnauthorizedStream(e.toString());
                    return;
                }
                throw new IOException(Support.stackTrace(e));
            }
        }
    }

    /**
     * Connects to the directory server or directly accesses the disk cache,
     * first figuring out whether the URL given can refer to a local object that
     * is already cached.
     * @exception IOException if the connection cannot be established.
     */
    public void connect() throws IOException {

        // Host fallbacks in order: the URL host, then ldapServerHost, then the ldap.host system
        // property.
        if ((host = url.getHost()).equals(""))
            if ((host = ldapServerHost) == null)
                host = System.getProperty("ldap.host");
        if (host != null) {
            host = Support.decodePath(host);
        }

        /* Derive username and password from an
         * Authorization header
         */
        getBasicCredentials();

        // The port is part of the cache directory only when it is not the default. For example,
        // host "H" on port 1389 gives "cache/ldap/h#1389/", and on port 389 gives "cache/ldap/h/".
        String cacheDir = cacheRoot +
                       (url.getPort() != -1 && url.getPort() != LDAP_PORT ?
                        (host + "#" + url.getPort()) : host).toLowerCase() +
                       "/";
        StringTokenizer stp = new StringTokenizer(path, "/");
        if (stp.countTokens() > 1) {
            // This drops the first path segment. For "/o=x/cn=y", nextToken("") returns "/cn=y",
            // which becomes "cn=y".
            String rest = stp.nextToken("").substring(1);
            // The canonical containment checks keep a crafted host or path from resolving outside
            // the cache root.
            if (isWithin(cacheRoot, cacheDir) && isWithin(cacheDir, cacheDir + rest) &&
                checkCacheFile(cacheDir, rest))
                return;
        }
        open();
    }

    private static boolean isWithin(String base, String path) throws IOException {
        String b = new File(base).getCanonicalPath();
        String p = new File(path).getCanonicalPath();
        // The separator is appended before the prefix test, so "cache/ldap2" is not treated as
        // inside "cache/ldap".
        return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    public void close() {
        if (ldapContext != null) {
            try {
                ldapContext.close();
            } catch (NamingException e) {
            } finally {
                // The reference is cleared even if closing fails, so a later open builds a new
                // context.
                ldapContext = null;
            }
        }
        super.close();
    }

    public InputStream getInputStream() throws IOException {
        if (inputDone)
            return in;

        // After an output request there is no LDAP result. The reply is 204 with a null stream,
        // unless a kept-alive proxy connection supplies the response.
        if (doOutput) {
            closeStreams();
            inputDone = true;
            useCaches = false;
            if (useProxy && networkClient == null)
                throw new IOException("Not connected");
            if (useProxy && mayKeepAlive) {
                in = networkClient.serverInput;
                checkInput();
                return in;
            }

            mayKeepAlive = true;
            headerFields = new HeaderList();
            headerFields.append(new Header("", "HTTP/1.1 204"));
            return (in = null);
        }

        connect();
        // connect may already have produced the response, either from the disk cache or as an
        // unauthorized stream.
        if (inputDone)
            return in;
        inputDone = true;

        setRequestMethod();
        setRequestFields();

        if (useProxy)
            return getInput(false);

        /* Perform the search request.
         */
        mayKeepAlive = true;

        /* Create a piping thread for the reply.
         */
        filling = piping = new LdapPipingThread(this);
        piping.mobile = isMobile();
        piping.query = query != null ? query : "";
        piping.from = from;

        /* First check cleaning.
         */
        checkCacheCleaning();

        /* First we set up the control structure, from our readings.
         */
        int searchScope = scope.equals("one") ? SearchControls.ONELEVEL_SCOPE :
            scope.equals("sub") ? SearchControls.SUBTREE_SCOPE :
            SearchControls.OBJECT_SCOPE;
        // A limit of 0 means no count limit and no time limit. Objects are not returned, and links
        // are dereferenced.
        SearchControls searchControls = new SearchControls(searchScope,
            count > 0 ? count : 0,
            timeout > 0 ? timeout : 0,
            attributeArray,
            false,
            true);

        /* We have a DN name here. We need to reverse the parts to
         * get the tree search order.
         */
        piping.dnPath = Support.decodePath(path);
        // DN components are prepended, so "/o=org/ou=people/cn=bob" becomes
        // "cn=bob,ou=people,o=org".
        StringBuffer newPath = new StringBuffer();
        StringTokenizer st = new StringTokenizer(piping.dnPath, "/");
        while (st.hasMoreTokens()) {
            if (newPath.length() > 0)
                newPath.insert(0, ',');
            newPath.insert(0, st.nextToken());
        }

        /* Run the search.
         */
        try {
            // An empty filter falls back to "(objectClass=*)", which matches every entry in scope.
            piping.searchResultEnum = ldapContext.search(
                newPath.toString(),
                filter.equals("") ? "(objectClass=*)" : filter,
                null,
                searchControls);
        } catch (NamingException e) {
            throw new IOException(Support.stackTrace(e));
        }

        /* The response.
         */
        headerFields = new HeaderList();
        headerFields.append(new Header("", "HTTP/1.1 200 OK"));
        headerFields.append(new Header("Content-Type", "text/html"));
        headerFields.append(new Header("Cache-Control", "no-cache"));
        headerFields.append(new Header("Pragma", "no-cache"));
        Support.copyHeaderList(headerFields, headerList = new HeaderList());

        /* For a servlet, define the target.
         */
        if (params != null) {
            piping.target = params.get("target");
        }
        piping.servlet = requestRoot != null;
        // Outside a servlet, a path not ending in "/" uses its last segment plus "/". For
        // "/o=x/cn=y" that is "cn=y/".
        piping.path = piping.servlet ? requestRoot :
            (path.endsWith("/") ? "" : (path.substring(path.lastIndexOf('/') + 1) + "/"));
        piping.setup(this);

        in = new BufferedInputStream(piping.in = new PipedInputStream(piping.out = new PipedOutputStream()));
        // The pipe is connected before the thread starts writing, so the returned stream sees all
        // output.
        piping.start();
        checkMessage(true);

        return in;
    }

    /**
     * Gets the outputstream to a connection.
     * @return the output stream of the proxy connection when a proxy is used,
     * otherwise null.
     * @exception IOException if an I/O error occurs (typically,
     * if the socket was closed by the server)
     */
    public OutputStream getOutputStream() throws IOException {
        doOutput = true;
        connect();
        setRequestMethod();
        if (useProxy) {
            Support.sendMessage(networkClient.serverOutput, requestHeaderFields);
            return networkClient.serverOutput;
        }
        // Without a proxy, no request body is sent and the caller gets null. The path is decoded
        // here because getInputStream takes the doOutput branch and skips the search.
        path = Support.decodePath(path);
        return null;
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
        return LDAP_PORT;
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
