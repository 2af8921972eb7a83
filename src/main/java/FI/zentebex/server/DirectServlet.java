/*
 * Forwards a request to a servlet named by the first path-info segment, loading its class file
 * from the server's data directory when no named dispatcher exists yet. The rest of the path
 * becomes the target's path info, and the dispatcher's path fields are set before forwarding.
 */
package FI.zentebex.server;

import FI.zentebex.common.RegexException;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Designed for direct invocation of loaded servlets.
 *
 *  The servlet name needs to be specified as a Path Info.
 *
 *  If a servlet is not loaded, this servlet tries to load it
 *  from the data directory.
 *
 */
public class DirectServlet extends HttpServlet {

  final static long serialVersionUID = 0;

  public DirectServlet() {
  }

  /**
   *  Method inherited from HttpServlet. Throws ServletException, IOException.
   */
  public void service(HttpServletRequest request,  HttpServletResponse response)
    throws ServletException, IOException {

    ServletContext context = this.getServletContext();

    String remainder = request.getPathInfo();

    if (remainder == null) {
      throw new ServletException("No servlet name specified");
    }

    String servlet, info;
    // Searching from index 1 skips the leading slash: "/Foo/a/b" gives servlet "Foo" and info
    // "/a/b", while "/Foo" gives info null.
    int index = remainder.indexOf('/', 1);
    if (index != -1) {
      servlet   = remainder.substring(1, index);
      info      = remainder.substring(index);
    } else {
      servlet   = remainder.substring(1);
      info      = null;
    }

    W3RequestDispatcher dispatcher;
    dispatcher = (W3RequestDispatcher) context.getNamedDispatcher(servlet);
    // The four checked load failures are collected and rethrown as one ServletException carrying
    // the cause.
    if (dispatcher == null) {
      Exception ex = null;
      try {
        ((W3Context) context).w3server.loadServlet(
          servlet,
          ("file:///" + ((W3Context) context).w3server.dataDirectory + "/" + servlet + ".class"),
          null,
          false,
          false
        );
      } catch (ClassNotFoundException exe) {
        ex = exe;
      } catch (InstantiationException exe) {
        ex = exe;
      } catch (IllegalAccessException exe) {
        ex = exe;
      } catch (RegexException exe) {
        ex = exe;
      }
      if (ex != null) {
        throw new ServletException(ex.toString(), ex);
      }
      // Looked up again after loading; if still null, the not-found error follows.
      dispatcher = (W3RequestDispatcher) context.getNamedDispatcher(servlet);
    }

    String uri;
    if (dispatcher == null) {
      throw new ServletException("Servlet " + servlet + " not found");
    } else {
      uri = request.getRequestURI();
      if (info != null) {
        // The servlet path is the request URI minus the info suffix, e.g. "/ctx/direct/Foo/a/b"
        // minus "/a/b" gives "/ctx/direct/Foo".
        uri = uri.substring(0, uri.length() - info.length());
      }
    }

    // These fields make the target see the computed servlet path and split-off info while keeping
    // the original URI, context path and query.
    dispatcher.requestUri   = request.getRequestURI();
    dispatcher.contextPath  = request.getContextPath();
    dispatcher.servletPath  = uri;
    dispatcher.pathInfo     = info;
    dispatcher.queryString  = request.getQueryString();

    dispatcher.forward(request, response);
  }
}
