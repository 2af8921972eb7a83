/*
 * Serves mail over HTTP by handing each request to Messaging. POST goes with the pop3 protocol;
 * GET and HEAD go with the mail kind, the POP3 server host and the path table; PUT goes with no
 * messages. init must run first, since it loads the resource bundle and the servlet path table
 * that the handlers pass on.
 */
package FI.zentebex.server;

import FI.zentebex.OwnPop3URLConnection;
import FI.zentebex.OwnURLConnection;

import java.io.IOException;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MailServlet extends HttpServlet {
  static final long serialVersionUID = 0;
  Map<String, String> servletPathTable = null;
  ResourceBundle messages;

  @SuppressWarnings("unchecked")
  @Override
  public void init (ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);
    this.messages = OwnURLConnection.getMessages("FI.zentebex.server.resources.Messages");
    // The table is read from a context attribute; if none is set, it stays null.
    this.servletPathTable = (Map)servletConfig.getServletContext().getAttribute("FI.zentebex.server.W3Server/servletPathTable");
  }

  @Override
  public void doPost (HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
    try {
      Messaging.post(this, servletRequest, servletResponse, messages, "pop3");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt(); // keeps it set
    }
  }

  @Override
  public void doPut (HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
    // PUT gets null in place of a message bundle.
    Messaging.put(this, servletRequest, servletResponse, null);
  }

  @Override
  public void doGet (HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
    try {
      Messaging.get(this, servletRequest, servletResponse, messages, "mail", OwnPop3URLConnection.pop3ServerHost, servletPathTable);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt(); // keeps it set
    }
  }

  @Override
  public void doHead (HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
    // HEAD takes exactly the same path as GET.
    doGet(servletRequest, servletResponse);
  }
} // class
