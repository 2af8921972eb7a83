package FI.zentebex.server;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Servlet definition of the data directory's servlets file, and its loaded instance.
 * The configuration given to the servlet's init.
 */
public class W3Servlet implements ServletConfig {

  W3Context w3context;
  String servletName;
  String className;
  Hashtable initParameters;
  boolean isNative;
  boolean disabled;
  /**
   * Loading order at start; negative when the servlet is loaded only when it is put.
   */
  int loadOnStartup;
  /**
   * Loaded instance, or null.
   */
  Servlet servlet = null;

  /**
   * @param context servlet context
   * @param servletName servlet name
   * @param className servlet class name (for a native servlet, its native name)
   * @param initParameters initialization parameters, or null
   * @param isNative true for a natively implemented servlet
   * @param disabled true when the servlet is not loaded
   * @param loadOnStartup true when the servlet is loaded at start
   */
  public W3Servlet(W3Context context, String servletName, String className, Hashtable initParameters,
    boolean isNative, boolean disabled, boolean loadOnStartup) {
    this.w3context = context;
    this.servletName = servletName;
    this.className = className;
    this.initParameters = initParameters != null ? initParameters : new Hashtable();
    this.isNative = isNative;
    this.disabled = disabled;
    this.loadOnStartup = loadOnStartup ? 0 : -1;
  }

  public Servlet getServlet() {
    return servlet;
  }

  public String getServletName() {
    return servletName;
  }

  public ServletContext getServletContext() {
    return w3context;
  }

  public String getInitParameter(String name) {
    return (String)initParameters.get(name);
  }

  public Enumeration<String> getInitParameterNames() {
    return initParameters.keys();
  }

}
