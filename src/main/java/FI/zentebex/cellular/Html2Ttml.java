package FI.zentebex.cellular;

import FI.zentebex.CellularSocket;
import FI.zentebex.common.Support;
import FI.zentebex.server.LinkStore;
import FI.zentebex.server.W3Request;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Servlet filtering the request content into TTML (<code>text/x-ttml</code>)
 * for mobile terminals.
 * </p>
 *
 */
public class Html2Ttml extends HttpServlet
{
  static final long serialVersionUID = 0L;

  /*
   * This action method is invoked from the superclass when HTTP requests
   * require service.
   */
  public void service(HttpServletRequest  request,
                      HttpServletResponse response)
         throws IOException, ServletException
  {
    // The cast requires a W3Request. Any other request type fails with a ClassCastException.
    W3Request httpRequest = (W3Request)request;
    String contentType = request.getContentType();

    // The type is set before the response output stream is obtained or written.
    response.setContentType("text/x-ttml");

    // The same one-element array is given to the LinkStore and to close, so both use the same
    // context slot.
    LdapContext[] ldapContext = new LdapContext[1];
    LinkStore links = null;

    try {
      links = new LinkStore(ldapContext);

      // A false result means that the rest of the page after the first form was left unread, as the
      // direct mode of any client but a plain text phone (port 10) does. The last argument is true
      // only when the content type, without parameters, equals "text/html" ignoring case.
      CellularEngine.filter((httpRequest instanceof CellularRequest) ?
                                 ((CellularRequest)httpRequest).linkStore :
                                 links,
                                 request.getInputStream(),
                                 response.getOutputStream(),
                                 httpRequest.context,
                                 httpRequest.socket.getPort() != CellularSocket.TEXT_PORT,
                                 (contentType != null &&
                                  Support.getParameters(contentType, null).
                                    equalsIgnoreCase("text/html")));
    } catch (NamingException error) {
        // The naming failure is passed on as text, including its stack trace.
        throw new ServletException(Support.stackTrace(error));
    } finally { if (links != null) links.close(ldapContext); }
  }
}
