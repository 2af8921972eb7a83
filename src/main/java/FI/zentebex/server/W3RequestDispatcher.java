/*
 * Sends a request on to a servlet of the context, either in place of the current output (forward)
 * or inside it (include). The constructor builds the dispatcher's request URI from the target's
 * servlet path and remainder. forward clears the buffered output, rewrites the request's paths and
 * invokes the servlet as FORWARD. include sets the javax.servlet.include attributes instead, and
 * both methods restore their counters when the call returns.
 */
package FI.zentebex.server;

import java.io.IOException;

import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Forwards a request to a servlet of the context, or includes its output,
 * with the paths of the target (which the caller may change before).
 */
public class W3RequestDispatcher implements RequestDispatcher {

  W3Context w3context;
  W3Servlet w3servlet;
  String requestUri, contextPath = "", servletPath, pathInfo, queryString;

  public W3RequestDispatcher(W3Context w3context, ServletTarget target, String queryString) {
    this.w3context = w3context;
    w3servlet = target.w3servlet;
    servletPath = target.servletPath;
    pathInfo = target.remainder;
    // Null parts count as empty, so servlet path "/app" with remainder "/x" gives "/app/x", and a
    // null remainder gives "/app".
    requestUri = (servletPath != null ? servletPath : "") + (pathInfo != null ? pathInfo : "");
    this.queryString = queryString;
  }

  /**
   * Adds the parameters of the dispatcher's own query.
   */
  void setQuery(W3Request r) throws IOException {
    // A query equal to the request's own is skipped, so its parameters are not added a second
    // time.
    if (queryString != null && !queryString.equals(r.queryString))
      W3Request.setParameters(r.queryParameters, r.parseQuery(queryString, r.parameterKeys));
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    // The cast requires the attribute with the empty name to hold the W3Request behind the given
    // request.
    W3Request r = (W3Request)request.getAttribute("");
    // Output buffered so far is dropped, so only the target's output is sent.
    r.sender.resetBuffer();
    setQuery(r);
    if (requestUri != null) {
      // a named dispatcher leaves the paths of the request
      r.requestURI = requestUri;
      r.servletPath = servletPath;
      r.pathInfo = pathInfo;
      if (queryString != null) r.queryString = queryString;
    }
    // invokeNumber is raised for the nested call and lowered in finally, even when the servlet
    // throws.
    r.invokeNumber++;
    try {
      r.invoke(w3servlet, DispatcherType.FORWARD);
    } finally {
      r.invokeNumber--;
    }
  }

  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    W3Request r = (W3Request)request.getAttribute("");
    String[] names = {"request_uri", "context_path", "servlet_path", "path_info", "query_string"},
      values = {requestUri, contextPath, servletPath, pathInfo, queryString};
    Object[] old = new Object[names.length];
    setQuery(r);
    for (int i = 0; i < names.length; i++) {
      // Each old value is kept so that an include nested in another include gets its outer
      // attributes back afterwards.
      old[i] = r.getAttribute("javax.servlet.include." + names[i]);
      if (requestUri != null) r.setAttribute("javax.servlet.include." + names[i], values[i]);
    }
    r.invokeNumber++;
    // While includes is above zero, the response ignores changes to status and headers.
    r.sender.includes++;
    try {
      r.invoke(w3servlet, DispatcherType.INCLUDE);
    } finally {
      r.invokeNumber--;
      r.sender.includes--;
      for (int i = 0; i < names.length; i++) r.setAttribute("javax.servlet.include." + names[i], old[i]);
    }
  }

}
