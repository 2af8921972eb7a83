/*
 * Holds one filter with its init parameters, URL patterns, servlet names and dispatcher types, and
 * is itself the FilterConfig the filter is initialized with. The nested Chain selects, in the
 * order of the context's filterList, the filters whose matches accepts a dispatch. It then steps
 * through them one doFilter call at a time, and the servlet's service method runs after the last
 * one.
 */
package FI.zentebex.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter of the context with its configuration and mappings.
 */
public class W3Filter implements FilterConfig {

  W3Context w3context;
  String filterName, className;
  Filter filter;
  Map<String, String> initParameters = new HashMap<String, String>();
  List<String> urlPatterns = new ArrayList<String>(), servletNames = new ArrayList<String>();
  EnumSet<DispatcherType> dispatcherTypes;

  public W3Filter(W3Context w3context, String filterName, String className, Filter filter) {
    this.w3context = w3context;
    this.filterName = filterName;
    this.className = className;
    this.filter = filter;
  }

  /**
   * Tells whether this filter applies to a dispatch of a path to a servlet.
   */
  boolean matches(String path, String servletName, DispatcherType type) {
    // With no dispatcher types set, only REQUEST dispatches match; otherwise the type must be in
    // the set. A servlet name of "*" matches every servlet.
    if (dispatcherTypes == null ? type != DispatcherType.REQUEST : !dispatcherTypes.contains(type)) return false;
    if (servletNames.contains(servletName) || servletNames.contains("*")) return true;
    for (String pattern : urlPatterns)
      if (pattern.equals("/*") || pattern.equals(path)
          || (pattern.endsWith("/*") && (path + "/").startsWith(pattern.substring(0, pattern.length() - 1)))
          || (pattern.startsWith("*.") && path.endsWith(pattern.substring(1)))) return true;
    return false;
  }

  public String getFilterName() {
    return filterName;
  }

  public ServletContext getServletContext() {
    return w3context;
  }

  public String getInitParameter(String name) {
    return initParameters.get(name);
  }

  public Enumeration<String> getInitParameterNames() {
    return Collections.enumeration(initParameters.keySet());
  }

  /**
   * The filters that apply to a dispatch, in order, then the servlet.
   */
  static class Chain implements FilterChain {
    Iterator<W3Filter> filters;
    W3Servlet w3servlet;

    Chain(W3Request w3request, W3Servlet w3servlet, DispatcherType type) {
      this.w3servlet = w3servlet;
      List<W3Filter> list = new ArrayList<W3Filter>();
      // The matched path is the servlet path plus the path info, each taken as empty when null;
      // e.g. "/docs" and "/a.html" give "/docs/a.html".
      String path = (w3request.servletPath != null ? w3request.servletPath : "")
        + (w3request.pathInfo != null ? w3request.pathInfo : "");
      for (W3Filter w3filter : w3request.w3context.filterList)
        if (w3filter.matches(path, w3servlet.getServletName(), type)) list.add(w3filter);
      filters = list.iterator();
    }

    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
      // Each call takes the next matching filter, which continues by calling doFilter on this
      // chain again; after the last filter the servlet runs. A filter that does not call the chain
      // ends the dispatch there.
      if (filters.hasNext()) filters.next().filter.doFilter(request, response, this);
      else w3servlet.getServlet().service(request, response);
    }
  }

}
