/*
 * Handles a submitted login form: checks j_username and j_password against the user database, the
 * native domain or a pluggable realm object, then stores the principal in a session and redirects
 * to the URI saved there. Any ServletException, a failed check included, forwards to the context's
 * form error page; other exceptions are wrapped and rethrown.
 */
package FI.zentebex.server;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  The FORM authorization servlet.
 */
public class FormServlet extends HttpServlet {

  final static long serialVersionUID = 0;

  public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    W3Context context = (W3Context) this.getServletContext();

    W3Request  w3req = (W3Request) request.getAttribute("");

    try {
      w3req.remoteUser = request.getParameter("j_username");
      // A missing j_username makes trim throw NullPointerException, which the generic catch wraps.
      if (w3req.remoteUser.trim().startsWith("+")) {
        throw new ServletException("Bad username");
      }
      String password = request.getParameter("j_password");

      if (context.realmObject == null) {
        // Outside the native domain the record must exist, list this domain and match the password
        // exactly; any miss leaves accountName null.
        if (w3req.domain.name.equals("native") == false) {
          UserRecord record = w3req.w3server.userDatabase.getRecord(w3req.remoteUser);
          if (record != null &&
              record.domains.contains(w3req.domain.name) &&
              record.password.equals(password))
            w3req.accountName = record.name;
          else
            w3req.accountName = null;
        } else {
          w3req.accountName = W3Server.checkPassword(
            w3req.remoteUser, w3req.w3server.nativeDomain, password);
        }
        if (w3req.accountName != null) {
          w3req.userPrincipal = new W3Principal(w3req.remoteUser);
        }
      } else {  /* Pluggable Authentication. See W3Server.java */
        // The realm's authenticate method is invoked reflectively with user and password; a null
        // result counts as failure, and accountName is not set in this branch.
        w3req.userPrincipal = (Principal) context.authenticateMethod.invoke(
          context.realmObject,
          new Object[] { w3req.remoteUser, password }
        );
      }

      // Success is judged by the principal alone.
      if (w3req.userPrincipal != null) {
        W3Session s = context.getSession(w3req, true);
        s.principal = w3req.userPrincipal;
        /* Now redirect the browser to the url recorded in the session. */
        response.sendRedirect(s.uri);
      } else {
        throw new ServletException("Form authorization failed");
      }
    } catch (ServletException ex) {
      /* Authorization failed: show the form error page */
      context.getRequestDispatcher(context.formErrorPage).forward(request, response);
    } catch (Exception ex) {
      throw new ServletException(ex);
    }
  }
}
