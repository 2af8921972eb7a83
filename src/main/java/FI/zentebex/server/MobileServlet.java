/*
 * Authorizes a request by the client's remote address. In the native domain,
 * W3Server.getAccountName looks up the account; elsewhere, the user database record for that
 * address must list the request's domain. Success sets accountName and returns with no output.
 * Otherwise a Mobile challenge naming the domain is set and a ServletException is thrown.
 */
package FI.zentebex.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authorizes requests of mobile devices by their remote address.
 */
public class MobileServlet extends HttpServlet {
  static final long serialVersionUID = 0;

  @Override
  public void service (HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
    W3Request w3Request = (W3Request)servletRequest;
    if (w3Request.domain.name.equals("native")) {
      w3Request.accountName = W3Server.getAccountName(servletRequest.getRemoteAddr(), w3Request.w3server.nativeDomain);
      if (w3Request.accountName != null) return;
    } else {
      UserRecord record = w3Request.w3server.userDatabase.getRecord(servletRequest.getRemoteAddr());
      if (record != null && record.domains.contains(w3Request.domain.name)) {
        w3Request.accountName = record.name;
        return;
      }
    }
    w3Request.challenge = "Mobile domain=\"" + w3Request.domain.name + '"';
    throw new ServletException("Mobile authorization failed");
  } // service
} // class
