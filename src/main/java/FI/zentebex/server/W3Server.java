package FI.zentebex.server;

import FI.zentebex.OwnFtpURLConnection;
import FI.zentebex.OwnGopherURLConnection;
import FI.zentebex.OwnHttpURLConnection;
import FI.zentebex.OwnURLConnection;
import FI.zentebex.SocketServer;
import FI.zentebex.W3Factory;
import FI.zentebex.boot.JarFileFilter;
import FI.zentebex.common.RegexException;
import FI.zentebex.common.RegexpPool;
import FI.zentebex.common.Step;
import FI.zentebex.common.Support;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletException;

/**
 * HTTP server and proxy.
 * <p>
 * The options file (Java properties) and the command line (name=value arguments, which override
 * the file) give: port, dataDirectory, documentRoot, hostName, verbose, logLevel (number of log
 * files: server_log, access_log, extended_log in the data directory), timeout (seconds a pooled
 * request thread waits for work), keepAliveTimeout (seconds), maxRequests, welcomeFiles,
 * nativeDomain, systemAccounts (the account list of the native domain), cacheRoot (the folder of the proxy's
 * caches ftp, gopher and http), maxCacheEntryLength, formLoginPage and formErrorPage (paths of the pages
 * of FORM login), realm (class of a realm object whose method authenticate(user, password) gives the
 * Principal of a FORM login, instead of the users file), and ldapURL, ldapPrincipal and ldapCredentials
 * of the directory holding the stores of cookies and links.
 * </p><p>
 * The data directory holds the files written by W3Manager: servlets (a servlet marked :native
 * instead of :disabled is written in C, its class name being its native name), mime_types, domains,
 * virtual_paths and &lt;protocol&gt;_cache_paths. Each servlet named N answers on /N and /N/...;
 * the servlets named core, basic and auth (CoreServlet, BasicServlet and AuthServlet unless the
 * servlets file names other classes) serve files, guard domains and take logins.
 * </p>
 */
public class W3Server extends SocketServer {

  /**
   * A log file and its stream.
   */
  public static class Log {
    public OutputStream stream;
    public File file;

    Log(File file) throws IOException {
      this.file = file;
      stream = new BufferedOutputStream(new FileOutputStream(file, true));
    }
  }

  static final String[] logNames = {"server_log", "access_log", "extended_log"};
  static final String[] cacheProtocols = {"ftp", "gopher", "http"};

  /**
   * Running servers by port.
   */
  public static Map<Integer, W3Server> servers = new Hashtable<Integer, W3Server>();
  /**
   * Conversion steps by mime type of a response.
   */
  public static Map<String, Vector<Step>> filters = new Hashtable<String, Vector<Step>>();
  /**
   * Files cached in memory by absolute path.
   */
  public static Map<String, CacheFile> filePool = new Hashtable<String, CacheFile>();
  /**
   * Directory of the stores, and the next number of a new entry name.
   */
  static Hashtable<String, String> ldapEnvironment = new Hashtable<String, String>();
  static long nameNumber = System.currentTimeMillis();

  public int port = -1;
  public boolean verbose = false;
  public int logLevel = 0;
  public Log[] logs = new Log[3];
  public String dataDirectory;
  public W3Context w3context;
  /**
   * URL of this server, and the base of relative request URIs.
   */
  public URL context, defaultContext;
  public int maxRequests = -1;
  public int keepAliveTimeout;
  public String nativeDomain;
  public String serverName = "W3Server";
  public UserDatabase userDatabase = null;
  public W3Servlet basic, auth, core;
  public Map<String, Domain> domainEntries = new LinkedHashMap<String, Domain>();
  public RegexpPool domains = new RegexpPool();
  public RegexpPool virtualPaths = new RegexpPool();
  public Map<String, String> virtualPathMap = new LinkedHashMap<String, String>();
  public ThreadGroup requestGroup;
  String[] args;
  String optionsName;
  String hostName, hostAddress;

  static {
    // the URL connections of the schemes, also for absolute request URLs that are proxied
    URL.setURLStreamHandlerFactory(W3Factory.instance);
  }

  public W3Server() {
  }

  /**
   * Reads the options and the data directory, loads the servlets and starts serving.
   * @param args command line, name=value arguments
   * @param optionsName options file
   */
  public W3Server(String[] args, String optionsName) throws Exception {
    this.args = args;
    this.optionsName = optionsName;
    w3context = new W3Context(this);
    readParameters();
    if (!verbose) {
      for (int i = 0; i < logLevel; i++) logs[i] = new Log(new File(dataDirectory, logNames[i]));
      if (logLevel > 2) startLog();
    }
    readDataFiles();
    // the servlets share the names of W3Naming unless the start names another initial context factory
    if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) System.setProperty(Context.INITIAL_CONTEXT_FACTORY, W3Naming.class.getName());
    List<W3Servlet> list = new ArrayList<W3Servlet>();
    for (W3Servlet w3servlet : w3context.servlets.values())
      if (!w3servlet.disabled && w3servlet.loadOnStartup >= 0) list.add(w3servlet);
    Collections.sort(list, new LoadOnStartupComparator());
    for (W3Servlet w3servlet : list) {
      try {
        w3context.loadServlet(w3servlet);
      } catch (Exception e) {
        log("Loading servlet " + w3servlet.servletName + " failed");
        log(e);
      }
    }
    begin();
    log(serverName + " started in port " + port);
  }

  //--------------------------------------------------------------------------+

  /**
   * Reads the options file and the command line.
   */
  public void readParameters() throws Exception {
    Properties options = new Properties();
    FileInputStream in = new FileInputStream(optionsName);
    try {
      options.load(in);
    } finally {
      in.close();
    }
    for (int i = 0; i < args.length; i++) {
      int index = args[i].indexOf('=');
      if (index == -1) throw new IllegalArgumentException("Argument " + args[i] + " is not name=value");
      options.setProperty(args[i].substring(0, index), args[i].substring(index + 1));
    }
    port = Integer.parseInt(options.getProperty("port", "8080"));
    // absolute, as DirectServlet makes a file:/// URL of it
    dataDirectory = new File(options.getProperty("dataDirectory", "data")).getAbsolutePath();
    w3context.documentRoot = options.getProperty("documentRoot", dataDirectory + File.separator + "documents");
    // the web application's classes and jars
    W3ClassLoader loader = (W3ClassLoader)w3context.servletClassLoader;
    loader.addURL(new File(w3context.documentRoot, "WEB-INF/classes/").toURI().toURL());
    File[] jars = new File(w3context.documentRoot, "WEB-INF/lib").listFiles(new JarFileFilter());
    for (int i = 0; jars != null && i < jars.length; i++) loader.addURL(jars[i].toURI().toURL());
    hostName = options.getProperty("hostName", "localhost");
    hostAddress = InetAddress.getByName(hostName).getHostAddress();
    context = defaultContext = new URL("http", hostName, port, "/");
    verbose = Support.isTrue(options.getProperty("verbose"), "verbose");
    logLevel = Math.min(3, Integer.parseInt(options.getProperty("logLevel", "2")));
    timeout = 1000L * Long.parseLong(options.getProperty("timeout", "60"));
    keepAliveTimeout = 1000 * Integer.parseInt(options.getProperty("keepAliveTimeout", "15"));
    maxRequests = Integer.parseInt(options.getProperty("maxRequests", "-1"));
    nativeDomain = options.getProperty("nativeDomain");
    SystemAccounts.fileName = options.getProperty("systemAccounts");
    w3context.formLoginPage = options.getProperty("formLoginPage");
    w3context.formErrorPage = options.getProperty("formErrorPage");
    String realm = options.getProperty("realm");
    w3context.realmObject = realm != null ? w3context.servletClassLoader.loadClass(realm).newInstance() : null;
    w3context.authenticateMethod = realm != null ? w3context.realmObject.getClass().getMethod("authenticate", String.class, String.class) : null;
    ldapEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    ldapEnvironment.put(Context.PROVIDER_URL, options.getProperty("ldapURL", "ldap://localhost/"));
    if (options.getProperty("ldapPrincipal") != null) {
      ldapEnvironment.put(Context.SECURITY_PRINCIPAL, options.getProperty("ldapPrincipal"));
      ldapEnvironment.put(Context.SECURITY_CREDENTIALS, options.getProperty("ldapCredentials", ""));
    }
    w3context.welcomeFileList.clear();
    StringTokenizer tokens = new StringTokenizer(options.getProperty("welcomeFiles", "index.html"));
    while (tokens.hasMoreTokens()) w3context.welcomeFileList.add(tokens.nextToken());
    w3context.setAttribute("FI.zentebex.server.W3Server/verbose", Boolean.valueOf(verbose));
    w3context.setAttribute("FI.zentebex.server.W3Context/verbose", Boolean.valueOf(verbose));
    String cacheRoot = options.getProperty("cacheRoot");
    w3context.setAttribute("FI.zentebex.server.W3Context/cacheRoot", cacheRoot);
    // the proxy's cache files begin with the header block of the reply
    OwnURLConnection.cacheHeaders = true;
    if (cacheRoot != null) {
      OwnFtpURLConnection.cacheRoot = new File(cacheRoot, "ftp").getPath() + "/";
      OwnGopherURLConnection.cacheRoot = new File(cacheRoot, "gopher").getPath() + "/";
      OwnHttpURLConnection.cacheRoot = new File(cacheRoot, "http").getPath() + "/";
    }
    w3context.setAttribute("FI.zentebex.server.W3Context/maxCacheEntryLength",
      String.valueOf(Integer.parseInt(options.getProperty("maxCacheEntryLength", "65536"))));
  }

  /**
   * Lines of a data file without comments and empty lines, or null if there is no such file.
   */
  List<String> readLines(String name) throws IOException {
    File file = new File(dataDirectory, name);
    if (!file.exists()) return null;
    List<String> lines = new ArrayList<String>();
    BufferedReader reader = new BufferedReader(new FileReader(file));
    try {
      String line;
      while ((line = reader.readLine()) != null)
        if (!line.trim().equals("") && !line.trim().startsWith("#")) lines.add(line);
    } finally {
      reader.close();
    }
    return lines;
  }

  /**
   * Reads the servlets, mime types, domains, virtual paths and cache paths of the data directory.
   */
  void readDataFiles() throws Exception {
    List<String> lines = readLines("servlets");
    W3Servlet w3servlet = null;
    if (lines != null) for (String line : lines) {
      if (Character.isWhitespace(line.charAt(0))) {
        // initialization parameter name="value" with \ escapes
        if (w3servlet == null) throw new ParseException("Parameter before servlet: " + line, 0);
        int index = line.indexOf('=');
        String value = line.substring(line.indexOf('"', index) + 1, line.lastIndexOf('"'));
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
          if (value.charAt(i) == '\\' && i + 1 < value.length()) i++;
          buffer.append(value.charAt(i));
        }
        w3servlet.initParameters.put(line.substring(0, index).trim(), buffer.toString());
      } else {
        StringTokenizer tokens = new StringTokenizer(line);
        String name = tokens.nextToken(), className = tokens.nextToken(), flag = tokens.hasMoreTokens() ? tokens.nextToken() : "";
        w3servlet = new W3Servlet(w3context, name, className, null, flag.equals(":native"), flag.equals(":disabled"), true);
        w3context.setServlet(w3servlet);
      }
    }
    core = defaultServlet("core", "FI.zentebex.server.CoreServlet");
    basic = defaultServlet("basic", "FI.zentebex.server.BasicServlet");
    auth = defaultServlet("auth", "FI.zentebex.server.AuthServlet");
    Map<String, String> servletPathTable = new HashMap<String, String>();
    for (String name : w3context.servlets.keySet()) servletPathTable.put(name, "/" + name);
    w3context.setAttribute("FI.zentebex.server.W3Server/servletPathTable", servletPathTable);

    // "type[ [.]targetType:servletName ...]"=extension ...
    if ((lines = readLines("mime_types")) != null) for (String line : lines) {
      int index = line.indexOf('=');
      StringTokenizer tokens = new StringTokenizer(line.substring(0, index).replace('"', ' '));
      String type = tokens.nextToken();
      Vector<Step> steps = new Vector<Step>();
      while (tokens.hasMoreTokens()) {
        String step = tokens.nextToken();
        int colon = step.indexOf(':');
        w3servlet = w3context.servlets.get(step.substring(colon + 1));
        if (w3servlet == null) throw new ParseException("Servlet " + step.substring(colon + 1) + " not found", 0);
        boolean start = step.startsWith(".");
        steps.addElement(new Step(step.substring(start ? 1 : 0, colon), w3servlet, start));
      }
      if (!steps.isEmpty()) filters.put(type, steps);
      Vector<String> extensions = new Vector<String>();
      tokens = new StringTokenizer(line.substring(index + 1));
      while (tokens.hasMoreTokens()) {
        String extension = tokens.nextToken();
        extensions.addElement(extension);
        w3context.mimeTypeMap.put(extension, type);
      }
      w3context.mimeTypes.put(type, extensions);
    }

    // name[:authServletName][;secondName]=path ...
    if ((lines = readLines("domains")) != null) for (String line : lines) {
      int index = line.indexOf('=');
      String name = line.substring(0, index).trim(), secondName = null;
      w3servlet = basic;
      if ((index = name.indexOf(';')) != -1) {
        secondName = name.substring(index + 1);
        name = name.substring(0, index);
      }
      if ((index = name.indexOf(':')) != -1) {
        w3servlet = w3context.servlets.get(name.substring(index + 1));
        if (w3servlet == null) throw new ParseException("Authentication servlet " + name.substring(index + 1) + " not found", 0);
        name = name.substring(0, index);
      }
      Vector<String> paths = new Vector<String>();
      Domain domain = new Domain(name, paths, w3servlet, secondName);
      StringTokenizer tokens = new StringTokenizer(line.substring(line.indexOf('=') + 1));
      while (tokens.hasMoreTokens()) {
        String path = tokens.nextToken();
        paths.addElement(path);
        domains.add(path, domain);
      }
      domainEntries.put(name, domain);
    }

    // name value
    if ((lines = readLines("virtual_paths")) != null) for (String line : lines) {
      StringTokenizer tokens = new StringTokenizer(line);
      String name = tokens.nextToken(), value = tokens.nextToken();
      virtualPaths.add(name, new VirtualPathTarget(name, value));
      virtualPathMap.put(name, value);
    }

    // cacheable URL patterns by protocol; no file means no cache
    for (int i = 0; i < cacheProtocols.length; i++) {
      lines = readLines(cacheProtocols[i] + "_cache_paths");
      Object cache = Boolean.FALSE;
      if (lines != null) {
        RegexpPool pool = new RegexpPool();
        TreeMap<String, String> paths = new TreeMap<String, String>();
        for (String line : lines) {
          pool.add(line.trim(), line.trim());
          paths.put(line.trim(), line.trim());
        }
        cache = new Object[] {pool, paths};
      }
      w3context.setAttribute("FI.zentebex.server.W3Server/cache/" + cacheProtocols[i], cache);
    }

    userDatabase = new UserDatabase(new File(dataDirectory, "users"));
  }

  /**
   * Servlet of the servlets file, or a new definition of the class.
   */
  W3Servlet defaultServlet(String name, String className) {
    W3Servlet w3servlet = w3context.servlets.get(name);
    if (w3servlet == null) w3context.setServlet(w3servlet = new W3Servlet(w3context, name, className, null, false, false, true));
    return w3servlet;
  }

  //--------------------------------------------------------------------------+

  /**
   * Loads a servlet class from an URL and initializes it.
   * @param name servlet name; with null the servlet is not kept in the context
   * @param codeURL URL of the class file, or class name
   * @param args initialization parameters, or null
   */
  public W3Servlet loadServlet(String name, String codeURL, Hashtable args, boolean isNative, boolean disabled)
  throws ClassNotFoundException, InstantiationException, IllegalAccessException, RegexException, ServletException, MalformedURLException {
    int index = codeURL.lastIndexOf('/');
    String className = codeURL.substring(index + 1);
    if (className.endsWith(".class")) className = className.substring(0, className.length() - 6);
    W3Servlet w3servlet = new W3Servlet(w3context, name != null ? name : className, className, args, isNative, disabled, false);
    if (index != -1)
      w3servlet.servlet = (javax.servlet.Servlet)new URLClassLoader(new URL[] {new URL(codeURL.substring(0, index + 1))},
        w3context.servletClassLoader).loadClass(className).newInstance();
    if (name != null) w3context.setServlet(w3servlet);
    if (!disabled) w3context.loadServlet(w3servlet);
    return w3servlet;
  }

  /**
   * Path standing for a request path by the virtual paths, or the path itself.
   */
  public String resolveVirtual(String path) {
    VirtualPathTarget target = (VirtualPathTarget)virtualPaths.match(path);
    if (target == null) return path;
    int index = target.name.indexOf('*');
    return (String)target.found(index == -1 ? null : path.substring(index, path.length() - (target.name.length() - index - 1)));
  }

  /**
   * Domain protecting a path, or null.
   */
  public Domain getDomain(String path) {
    return (Domain)domains.match(path);
  }

  public boolean isLocal(String host) {
    return host == null || host.equalsIgnoreCase(getHostName()) || host.equals(getHostAddress());
  }

  public String getHostName() {
    return hostName;
  }

  public String getHostAddress() {
    return hostAddress;
  }

  public ServerSocket getServerSocket() throws IOException {
    return new ServerSocket(port);
  }

  public W3Request getW3Request() {
    return new W3Request(this);
  }

  //--------------------------------------------------------------------------+

  /**
   * Opens the server socket and starts accepting connections.
   */
  public void begin() throws Exception {
    requestGroup = new ThreadGroup(getClass().getName() + " " + port);
    serverSocket = getServerSocket();
    request = getW3Request();
    servers.put(Integer.valueOf(port), this);
    setName(requestGroup.getName());
    start();
  }

  /**
   * Stops this server. The root server also destroys its servlets and closes its logs.
   * Synchronized on this thread, so that join (waitForEnd) returns only after it.
   */
  public synchronized void end() {
    interrupt();
    try {
      if (serverSocket != null) serverSocket.close();
    } catch (IOException e) {
      log(e);
    }
    servers.remove(Integer.valueOf(port));
    if (w3context == null || w3context.w3server != this) return;
    for (W3Servlet w3servlet : w3context.servlets.values()) {
      if (w3servlet.servlet != null) {
        try {
          w3servlet.servlet.destroy();
        } catch (Throwable th) {
          log(th);
        }
        w3servlet.servlet = null;
      }
    }
    log(serverName + " in port " + port + " ended");
    for (int i = 0; i < logs.length; i++) {
      if (logs[i] != null) {
        synchronized (logs[i]) {
          try {
            logs[i].stream.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }

  /**
   * Returns when the server has ended.
   */
  public void waitForEnd(W3Server server) throws InterruptedException {
    server.join();
  }

  /**
   * Ends all servers.
   */
  public static void shutdown() {
    Iterator<W3Server> iterator = new ArrayList<W3Server>(servers.values()).iterator();
    while (iterator.hasNext()) iterator.next().end();
  }

  //--------------------------------------------------------------------------+

  /**
   * Writes the header of the extended log.
   */
  public void startLog() {
    log(2, "#Version: 1.0\n#Date: " + new Date() + "\n#Fields: date time c-ip cs-username cs-method cs-uri sc-status sc-bytes time-taken");
  }

  /**
   * Writes a line to a log: 0 server log, 1 access log, 2 extended log.
   */
  public void log(int index, String line) {
    if (verbose) {
      System.out.println(line);
      return;
    }
    Log log = logs[index];
    if (index >= logLevel || log == null) {
      if (index == 0) System.err.println(line);
      return;
    }
    synchronized (log) {
      try {
        log.stream.write((line + "\n").getBytes());
        log.stream.flush();
      } catch (IOException e) {
      }
    }
  }

  public void log(String message) {
    log(0, "[" + new Date() + "] " + message);
  }

  public void log(Throwable th) {
    log(Support.stackTrace(th));
  }

  public void handle(Throwable th) {
    if (!isInterrupted()) log(th);
  }

  //--------------------------------------------------------------------------+

  /**
   * Opens the store of a class: the organizational unit ou=name of the directory, created if missing.
   * @param ctxs receives the root context, closed with the store
   */
  public static LdapContext open(String name, LdapContext[] ctxs) throws NamingException {
    InitialLdapContext root = new InitialLdapContext(ldapEnvironment, null);
    if (ctxs != null) ctxs[0] = root;
    try {
      return (LdapContext)root.lookup("ou=" + name);
    } catch (NameNotFoundException e) {
      BasicAttributes attributes = new BasicAttributes("objectClass", "organizationalUnit", true);
      attributes.put("ou", name);
      return (LdapContext)root.createSubcontext("ou=" + name, attributes);
    }
  }

  /**
   * Closes a store and the root context of ctxs.
   */
  public static void close(LdapContext ctx, LdapContext[] ctxs) {
    try {
      if (ctx != null) ctx.close();
      if (ctxs != null && ctxs[0] != null) ctxs[0].close();
    } catch (NamingException e) {
    }
    if (ctxs != null) ctxs[0] = null;
  }

  /**
   * Name of a new entry of a store, attr=number.
   */
  public static synchronized String makeName(LdapContext ctx, String attr) throws NamingException {
    while (true) {
      String name = attr + "=" + Long.toString(nameNumber++, 36);
      try {
        ctx.lookup(name);
      } catch (NameNotFoundException e) {
        return name;
      }
    }
  }

  //--------------------------------------------------------------------------+

  /**
   * Checks the password of an account of the operating system's domain.
   * @return the account name, or null when the user or the password is wrong
   */
  public static String checkPassword(String user, String domain, String password) {
    return SystemAccounts.checkPassword(user, domain, password);
  }

  /**
   * The account of the operating system's domain that the device at an address belongs to, or null.
   */
  public static String getAccountName(String address, String domain) {
    return SystemAccounts.getAccountName(address, domain);
  }

  //--------------------------------------------------------------------------+

  /**
   * Replaces a data file with a new version; the old one is kept with the suffix .old.
   */
  public static void changeNames(File newFile, String path) throws IOException {
    File file = new File(path), old = new File(path + ".old");
    old.delete();
    if (file.exists() && !file.renameTo(old) || !newFile.renameTo(file))
      throw new IOException("Failed to replace " + path + " with " + newFile);
  }

}
