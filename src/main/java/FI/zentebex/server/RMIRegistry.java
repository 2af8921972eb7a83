/*
 * Starts an RMI registry when the servlet is initialized and does nothing per request. The port
 * comes from the port init parameter, else Registry.REGISTRY_PORT; e.g. port=2000 gives 2000.
 * Remote calls are logged to System.out when the verbose parameter says so or the server's verbose
 * attribute is Boolean.TRUE.
 */
package FI.zentebex.server;

import FI.zentebex.W3SecurityManager;
import FI.zentebex.common.Support;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Creates an RMI registry on the configured port, 1099 by default, optionally logging calls to system output.
 */
public class RMIRegistry extends GenericServlet {
  static final long serialVersionUID = 0;
  Registry registry;

  @Override
  public void init (ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);
    W3SecurityManager.set();
    String portString;
    int port = (portString = servletConfig.getInitParameter("port")) != null ? Integer.parseInt(portString) : Registry.REGISTRY_PORT;
    try {
      if (Support.isTrue(servletConfig.getInitParameter("verbose"), "verbose") || servletConfig.getServletContext().getAttribute("FI.zentebex.server.W3Server/verbose") == Boolean.TRUE) {
        RemoteServer.setLog(System.out);
      }
      registry = LocateRegistry.createRegistry(port);
    } catch (Exception e) {
      // Failures in the logging setup or in creating the registry are rethrown with the stack
      // trace text as the message.
      throw new ServletException(Support.stackTrace(e));
    }
  }

  @Override
  public void service (ServletRequest servletRequest, ServletResponse servletResponse) {
  }

  @Override
  public void destroy () {
    registry = null;
  }
} // class
