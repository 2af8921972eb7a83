package FI.zentebex.server;

/**
 * Servlet mapped to an URL pattern "/path" or "/path/*".
 * A found target carries the servlet path and the rest of the request path (path info).
 */
class ServletTarget implements Cloneable {

  W3Servlet w3servlet;
  String urlPattern;
  String servletPath;
  String remainder = null;

  ServletTarget(W3Servlet w3servlet, String urlPattern) {
    this.w3servlet = w3servlet;
    this.urlPattern = urlPattern;
    servletPath = urlPattern.endsWith("/*") ? urlPattern.substring(0, urlPattern.length() - 2) : urlPattern;
  }

  /**
   * Target for a request path matching the pattern.
   * @param remainder path info, or null
   */
  public Object found(String remainder) {
    ServletTarget target = (ServletTarget)clone();
    target.remainder = remainder;
    return target;
  }

  public Object clone() {
    return new ServletTarget(w3servlet, urlPattern);
  }

}
