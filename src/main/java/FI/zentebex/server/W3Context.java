package FI.zentebex.server;

import FI.zentebex.common.RegexException;
import FI.zentebex.common.RegexpPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.SingleThreadModel;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * Servlet context of a server: servlets and their paths, mime types, sessions, filters and attributes.
 */
public class W3Context implements ServletContext {

  /**
   * Message of each IllegalStateException thrown by the methods that refuse a late registration or
   * setting.
   */
  static final String INITIALIZED = "Servlet context already initialized";
  static SecureRandom random = new SecureRandom();

  public W3Server w3server;
  /**
   * Servlets by name.
   */
  public Map<String, W3Servlet> servlets = new LinkedHashMap<String, W3Servlet>();
  /**
   * Servlet paths: URL pattern -> ServletTarget.
   */
  RegexpPool servletTargets = new RegexpPool();
  /**
   * Mime type -> file name extensions.
   */
  public Map<String, Vector<String>> mimeTypes = new LinkedHashMap<String, Vector<String>>();
  /**
   * File name extension -> mime type; "*" gives the default type.
   */
  public Map<String, String> mimeTypeMap = new HashMap<String, String>();
  public List<String> welcomeFileList = new ArrayList<String>();
  public String documentRoot;
  Map<String, W3Session> sessions = new HashMap<String, W3Session>();
  /**
   * Filters in the order they are applied, and by name.
   */
  List<W3Filter> filterList = new ArrayList<W3Filter>();
  /**
   * A filter enters this map when it is added, but it reaches filterList only when
   * addMappingForServletNames or addMappingForUrlPatterns runs for it.
   */
  Map<String, W3FilterRegistration> filterRegistrations = new HashMap<String, W3FilterRegistration>();
  Hashtable<String, Object> attributes = new Hashtable<String, Object>();
  Hashtable<String, String> initParameters = new Hashtable<String, String>();
  /**
   * Loader of the servlets and filters: the classes of the web application (WEB-INF) first.
   */
  public ClassLoader servletClassLoader = new W3ClassLoader(new URL[0], Thread.currentThread().getContextClassLoader());

  // FORM login (web.xml login-config) and a pluggable realm with its authenticate(user, password) method
  public String formLoginPage = null, formErrorPage = null;
  public Object realmObject = null;
  public Method authenticateMethod = null;

  // Hosting container of Tomcat valves (ValveFilter)
  public Class<?> containerClass = null, connectorClass = null, contextClass = null;
  public Object contextObject = null, connectorObject = null;
  public Method invokeMethod = null;
  List<SecurityConstraint> securityConstraints = new ArrayList<SecurityConstraint>();

  /**
   * Makes the Catalina context and connector that Tomcat valves (ValveFilter) run in, once.
   */
  synchronized void hostValves() throws Exception {
    // Only the first call builds the objects; later calls return at once. The method is
    // synchronized so that two threads cannot both build them.
    if (contextObject != null) return;
    containerClass = servletClassLoader.loadClass("org.apache.catalina.Container");
    connectorClass = servletClassLoader.loadClass("org.apache.catalina.connector.Connector");
    contextClass = servletClassLoader.loadClass("org.apache.catalina.core.StandardContext");
    // Valve.invoke is looked up by its exact parameter classes, so Request and Response are loaded
    // through the same servletClassLoader as Valve.
    invokeMethod = servletClassLoader.loadClass("org.apache.catalina.Valve").getMethod("invoke",
      servletClassLoader.loadClass("org.apache.catalina.connector.Request"), servletClassLoader.loadClass("org.apache.catalina.connector.Response"));
    connectorObject = connectorClass.newInstance();
    contextObject = contextClass.newInstance();
  }

  public W3Context(W3Server w3server) {
    this.w3server = w3server;
  }

  public W3Server getW3Server() {
    return w3server;
  }

  //--------------------------------------------------------------------------+

  /**
   * Adds or replaces the definition of a servlet.
   */
  public void setServlet(W3Servlet w3servlet) {
    servlets.put(w3servlet.servletName, w3servlet);
  }

  /**
   * Loads and initializes the servlet of a definition unless loaded, and maps it to the
   * paths /name and /name/*. A servlet that is not thread safe is pooled.
   */
  public void loadServlet(W3Servlet w3servlet)
  throws ClassNotFoundException, InstantiationException, IllegalAccessException, RegexException, ServletException {
    // A definition may already carry a servlet instance; only when it has none is one created,
    // natively or through the servlet class loader.
    Servlet servlet = w3servlet.servlet;
    if (servlet == null) {
      servlet = w3servlet.isNative ? new Native(w3servlet.className)
        : (Servlet)servletClassLoader.loadClass(w3servlet.className).newInstance();
    }
    // The wrapper is made before init, so the pool receives the configuration, and the definition
    // then holds the wrapper rather than the bare servlet.
    if (servlet instanceof SingleThreadModel) servlet = new PoolServlet(servlet);
    servlet.init(w3servlet);
    w3servlet.servlet = servlet;
    String path = "/" + w3servlet.servletName;
    // Earlier targets of both paths are deleted before the new ones are added, so a reload maps
    // the paths to this definition's targets.
    servletTargets.delete(path);
    servletTargets.delete(path + "/*");
    servletTargets.add(path, new ServletTarget(w3servlet, path));
    servletTargets.add(path + "/*", new ServletTarget(w3servlet, path + "/*"));
  }

  /**
   * Servlet answering on a path: the servlet path and the path info are set.
   * Paths of no servlet go to the core servlet.
   */
  public ServletTarget getServletTarget(String path) {
    // found clones the matched target before setting the remainder, so the target stored in the
    // pool is never changed for a request.
    ServletTarget target = (ServletTarget)servletTargets.match(path);
    // Unmatched paths, and targets whose servlet is not loaded, go to the core servlet with the
    // whole path as servlet path and no path info.
    if (target == null || target.w3servlet.servlet == null) return (ServletTarget)new ServletTarget(w3server.core, path).found(null);
    return (ServletTarget)target.found(path.length() > target.servletPath.length() ? path.substring(target.servletPath.length()) : null);
  }

  /**
   * Session of a request.
   * @param create true to create a session if the request has no valid one
   */
  public W3Session getSession(W3Request request, boolean create) {
    String id = request.getRequestedSessionId();
    W3Session session;
    // Lookup, expiry and creation all happen under the map's lock, so two requests cannot create
    // sessions with the same id or miss a removal.
    synchronized (sessions) {
      session = id != null ? sessions.get(id) : null;
      // A session whose access() returns false is removed from the map and treated as absent. When
      // create is true, a new session takes its place.
      if (session != null && !session.access()) {
        sessions.remove(id);
        session = null;
      }
      if (session == null && create) {
        // An id is a random long with its sign bit cleared, written in base 36 (at most 13
        // characters). Draws repeat until an unused id comes up.
        do id = Long.toString(random.nextLong() & Long.MAX_VALUE, 36); while (sessions.containsKey(id));
        sessions.put(id, session = new W3Session(this, id));
      }
    }
    return session;
  }

  void addMappingForServletNames(W3Filter w3filter, List<String> mappings, EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, List<String> servletNames) {
    // The names go both into the registration's list of mappings and into the filter itself, which
    // W3Filter.matches reads.
    mappings.addAll(servletNames);
    w3filter.servletNames.addAll(servletNames);
    addFilter(w3filter, dispatcherTypes, isMatchAfter);
  }

  void addMappingForUrlPatterns(W3Filter w3filter, List<String> mappings, EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, List<String> urlPatterns) {
    mappings.addAll(urlPatterns);
    w3filter.urlPatterns.addAll(urlPatterns);
    addFilter(w3filter, dispatcherTypes, isMatchAfter);
  }

  private void addFilter(W3Filter w3filter, EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter) {
    // With no dispatcher types given, the filter gets REQUEST only, the same default that
    // W3Filter.matches applies to a null set.
    w3filter.dispatcherTypes = dispatcherTypes != null ? dispatcherTypes : EnumSet.of(DispatcherType.REQUEST);
    synchronized (filterList) {
      // A filter already in the list keeps its position and is not initialized again. The names or
      // patterns just added to it still take effect, because they went into the filter before this
      // call.
      if (filterList.contains(w3filter)) return;
      // initialized when mapped, with the parameters set through its registration
      try {
        // init runs under the list lock, so a filter is initialized at most once even when two
        // threads map it. A ServletException becomes IllegalArgumentException, and the filter then
        // stays out of the list.
        w3filter.filter.init(w3filter);
      } catch (ServletException e) {
        throw new IllegalArgumentException(e.toString());
      }
      // isMatchAfter appends the filter; otherwise it goes first, ahead of every filter mapped
      // earlier. W3Filter.Chain applies the filters in this list order.
      if (isMatchAfter) filterList.add(w3filter);
      else filterList.add(0, w3filter);
    }
  }

  //--------------------------------------------------------------------------+

  public String getContextPath() {
    return "";
  }

  public ServletContext getContext(String uripath) {
    // Every absolute path names this same context, and any other path gives null.
    return uripath.startsWith("/") ? this : null;
  }

  public int getMajorVersion() {
    return 3;
  }

  public int getMinorVersion() {
    return 0;
  }

  public int getEffectiveMajorVersion() {
    return 3;
  }

  public int getEffectiveMinorVersion() {
    return 0;
  }

  public String getMimeType(String file) {
    // The extension is whatever follows the last dot, or the whole name when there is no dot. For
    // example, "a/Index.HTML" first tries "HTML" and then "html".
    String extension = file.substring(file.lastIndexOf('.') + 1);
    String type = mimeTypeMap.get(extension);
    return type != null ? type : mimeTypeMap.get(extension.toLowerCase());
  }

  public Set<String> getResourcePaths(String path) {
    // File.list gives null when the real path is not a readable directory, and that null is
    // returned as it is.
    String[] names = new File(getRealPath(path)).list();
    if (names == null) return null;
    if (!path.endsWith("/")) path += "/";
    Set<String> paths = new HashSet<String>();
    for (int i = 0; i < names.length; i++)
      paths.add(path + names[i] + (new File(getRealPath(path + names[i])).isDirectory() ? "/" : ""));
    return paths;
  }

  public URL getResource(String path) throws MalformedURLException {
    File file = new File(getRealPath(path));
    return file.exists() ? file.toURI().toURL() : null;
  }

  public InputStream getResourceAsStream(String path) {
    try {
      // Any failure to open the file, including a missing file, gives null rather than an
      // exception.
      return new FileInputStream(getRealPath(path));
    } catch (IOException e) {
      return null;
    }
  }

  public RequestDispatcher getRequestDispatcher(String path) {
    if (path == null || !path.startsWith("/")) return null;
    // Only the part before '?' is matched to a servlet, and the query goes to the dispatcher
    // separately; e.g. "/s/x?a=1" targets "/s/x" with the query "a=1".
    int index = path.indexOf('?');
    return new W3RequestDispatcher(this, getServletTarget(index == -1 ? path : path.substring(0, index)),
      index == -1 ? null : path.substring(index + 1));
  }

  public RequestDispatcher getNamedDispatcher(String name) {
    W3Servlet w3servlet = servlets.get(name);
    if (w3servlet == null || w3servlet.servlet == null) return null;
    // A named dispatch uses the servlet's own "/name" target with no path info, and it is refused
    // with null while the servlet is not loaded.
    W3RequestDispatcher dispatcher = new W3RequestDispatcher(this, (ServletTarget)new ServletTarget(w3servlet, "/" + name).found(null), null);
    // the request keeps its own paths
    dispatcher.requestUri = null;
    return dispatcher;
  }

  public Servlet getServlet(String name) throws ServletException {
    W3Servlet w3servlet = servlets.get(name);
    return w3servlet != null ? w3servlet.servlet : null;
  }

  public Enumeration<Servlet> getServlets() {
    // Only definitions whose servlet is loaded contribute, unlike getServletNames, which lists
    // every definition.
    Vector<Servlet> list = new Vector<Servlet>();
    for (W3Servlet w3servlet : servlets.values())
      if (w3servlet.servlet != null) list.addElement(w3servlet.servlet);
    return list.elements();
  }

  public Enumeration<String> getServletNames() {
    return new Vector<String>(servlets.keySet()).elements();
  }

  public void log(String msg) {
    w3server.log(msg);
  }

  public void log(Exception exception, String msg) {
    log(msg, exception);
  }

  public void log(String message, Throwable throwable) {
    w3server.log(message);
    w3server.log(throwable);
  }

  public String getRealPath(String path) {
    // The path is resolved below documentRoot with platform separators. A trailing '/' is added
    // back as a separator, because File drops it; e.g. "/docs/" gives documentRoot + "/docs/" on
    // Unix.
    return new File(documentRoot, path.replace('/', File.separatorChar)).getPath() + (path.endsWith("/") ? File.separator : "");
  }

  public String getServerInfo() {
    return w3server.serverName;
  }

  public String getInitParameter(String name) {
    return initParameters.get(name);
  }

  public Enumeration<String> getInitParameterNames() {
    return initParameters.keys();
  }

  public boolean setInitParameter(String name, String value) {
    // An existing parameter is never replaced; the call then returns false.
    if (initParameters.containsKey(name)) return false;
    initParameters.put(name, value);
    return true;
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public Enumeration<String> getAttributeNames() {
    return attributes.keys();
  }

  public void setAttribute(String name, Object object) {
    // Hashtable refuses null values, so a null object removes the attribute instead of storing it.
    if (object == null) attributes.remove(name);
    else attributes.put(name, object);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public String getServletContextName() {
    return w3server.serverName;
  }

  /**
   * Servlets are defined only through setServlet and loadServlet, so each of these dynamic
   * additions is refused.
   */
  public ServletRegistration.Dynamic addServlet(String servletName, String className) {
    throw new IllegalStateException(INITIALIZED);
  }

  public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
    throw new IllegalStateException(INITIALIZED);
  }

  public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
    throw new IllegalStateException(INITIALIZED);
  }

  public <T extends Servlet> T createServlet(Class<T> c) throws ServletException {
    return create(c);
  }

  public ServletRegistration getServletRegistration(String servletName) {
    // No servlet registrations are kept, so none is returned here and the map below is empty.
    return null;
  }

  public Map<String, ? extends ServletRegistration> getServletRegistrations() {
    return Collections.emptyMap();
  }

  public FilterRegistration.Dynamic addFilter(String filterName, String className) {
    try {
      // Any failure to load or instantiate the class is rethrown as IllegalArgumentException.
      return addFilter(filterName, (Filter)servletClassLoader.loadClass(className).newInstance());
    } catch (Exception e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
    // The filter is only registered here. It is initialized and applied once a mapping is added
    // through the returned registration.
    W3Filter w3filter = new W3Filter(this, filterName, filter.getClass().getName(), filter);
    W3FilterRegistration.W3Dynamic registration = new W3FilterRegistration.W3Dynamic(this, w3filter);
    filterRegistrations.put(filterName, registration);
    return registration;
  }

  public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
    return addFilter(filterName, filterClass.getName());
  }

  public <T extends Filter> T createFilter(Class<T> c) throws ServletException {
    return create(c);
  }

  public FilterRegistration getFilterRegistration(String filterName) {
    return filterRegistrations.get(filterName);
  }

  public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
    // The live map is returned, so callers see registrations made later.
    return filterRegistrations;
  }

  public SessionCookieConfig getSessionCookieConfig() {
    return null;
  }

  public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
    throw new IllegalStateException(INITIALIZED);
  }

  public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
    // W3Request reads the session id only from the JSESSIONID cookie, so cookies are the only mode
    // reported.
    return EnumSet.of(SessionTrackingMode.COOKIE);
  }

  public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
    return EnumSet.of(SessionTrackingMode.COOKIE);
  }

  public void addListener(String className) {
    throw new IllegalStateException(INITIALIZED);
  }

  public <T extends EventListener> void addListener(T t) {
    throw new IllegalStateException(INITIALIZED);
  }

  public void addListener(Class<? extends EventListener> listenerClass) {
    throw new IllegalStateException(INITIALIZED);
  }

  public <T extends EventListener> T createListener(Class<T> c) throws ServletException {
    return create(c);
  }

  /**
   * A new instance of a servlet, filter or listener class.
   */
  static <T> T create(Class<T> c) throws ServletException {
    try {
      // Class.newInstance needs an accessible no-argument constructor. Any failure, including one
      // thrown by that constructor, is wrapped in a ServletException.
      return c.newInstance();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  public JspConfigDescriptor getJspConfigDescriptor() {
    return null;
  }

  public ClassLoader getClassLoader() {
    return servletClassLoader;
  }

  public void declareRoles(String... roleNames) {
    throw new IllegalStateException(INITIALIZED);
  }

}
