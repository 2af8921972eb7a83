/*
 * Authenticates requests with MD5 HTTP digest credentials and sets the request's account name on
 * success. init reads the key and the nonce lifetime; service parses the Authorization header held
 * in the server's request object and checks user, URI, digest and nonce. On any ServletException
 * it writes a digest challenge into that object and rethrows. The two tables, keyed by remote
 * address, hold one issued nonce with its issue time per client and a one-shot stale mark that the
 * next challenge reports and clears.
 */
package FI.zentebex.server;

import FI.zentebex.OwnURLConnection;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 *  HTTP digest authorization servlet.
 *  Supports only MD5 digest.
 *
 *  Runs in two phases. If there is no valid 'Authorization:' header it
 *  sets a digest challenge containing a nonce derived from the client
 *  address, the current time and the private key, and throws a
 *  ServletException. The client then resubmits the request with the
 *  'Authorization:' header filled with the digested user name and password.
 *
 *  After successfully checking username, password & nonce this servlet
 *  sets the account name of the request.
 */
public class DigestServlet extends HttpServlet {

  final static long serialVersionUID = 0;

  private String privateKey;
  /**
   * Maximum nonce age, counted from its issue time; taken from the NonceExpiration init parameter,
   * else 86400000 (24 hours).
   */
  private long nonceExpiration;  // in milliseconds

  /**
   * Per remote address, a two-slot array: [0] the Long issue time, [1] the nonce string; at most
   * one nonce per address, made only when the entry is missing.
   */
  private Hashtable<String, Object[]> nonceTable = new Hashtable<String, Object[]>();
  /**
   * Addresses whose nonce was dropped; the next challenge for that address reports stale=true and
   * removes the mark.
   */
  private Hashtable<String, Boolean> stale = new Hashtable<String, Boolean>();  // by client

  /*
   * Method inherited from HttpServlet. Throws ServletException.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    String value;
    if ((value = this.getInitParameter("PrivateKey")) != null) {
      this.privateKey = value;
    } else {
      this.privateKey = "PRIVATE_KEY_PLACEHOLDER";
    }

    if ((value = this.getInitParameter("NonceExpiration")) != null) {
      // A non-numeric value makes Long.parseLong throw NumberFormatException, so init fails.
      this.nonceExpiration = Long.parseLong(value);
    } else {
      this.nonceExpiration = 86400000L;  // 24h
    }
  }

  /*
   * Method inherited from HttpServlet. Throws ServletException, IOException.
   */
  public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException ex) {
      throw new ServletException(ex.toString());
    }

    // The server's own request object is taken from the request attributes; it carries the header
    // in and the user, principal, account name and challenge out.
    W3Request w3req = (W3Request) request.getAttribute("");

    String digest, nonce, uri;

    try {

      if (w3req.authorization != null) {

        HashMap<String, Object> map = new HashMap<String, Object>();

        // Support.getArguments is given the map to fill; only its returned text is checked for the
        // Digest scheme.
        if (Support.getArguments(w3req.authorization, map)
          .startsWith("Digest") == false) {
          throw new ServletException("Missing digest header");
        }

        if (!(
          map.containsKey("username") &&
          map.containsKey("response") &&
          map.containsKey("nonce") &&
          map.containsKey("realm") &&
          map.containsKey("uri")
        )) {
          throw new ServletException("Bad digest header");
        }

        w3req.remoteUser = (String) map.get("username");
        if (w3req.remoteUser.trim().startsWith("+")) {
          throw new ServletException("Bad username");
        }
        w3req.userPrincipal = new W3Principal(w3req.remoteUser);
        digest = (String) map.get("response");
        nonce  = (String) map.get("nonce");
        uri    = (String) map.get("uri");

        String peer = request.getRemoteAddr();
        // The uri in the header must equal the request URI exactly, so a digest made for another
        // path is refused.
        if (uri.equals(request.getRequestURI()) == false) {
          throw new ServletException("Wrong URI");
        }

        // A client with no issued nonce fails here, and the catch block then issues one, so a
        // first attempt gets a fresh challenge.
        Object otable[] = this.nonceTable.get(peer);
        if (otable == null) {
          throw new ServletException("Invalid nonce");
        }

        UserRecord user = w3req.w3server.userDatabase.getRecord(w3req.remoteUser);
        if (user == null) {
          throw new ServletException("Unknown user");
        }

        // The expected response is recomputed from the stored password and compared with the
        // client's value as strings.
        if (OwnURLConnection.compute(
          md5,
          w3req.remoteUser,
          w3req.domain.name,
          user.password,
          nonce,
          request.getMethod(),
          uri
        ).equals(digest) == false) {
          throw new ServletException("Bad password");
        }

          /* when nonce expires it will force client to demonstrate user/password
             pair next time.
           */
          if ((System.currentTimeMillis() - ((Long) otable[0]).longValue())
            > this.nonceExpiration) {
            // An expired nonce is dropped and the client marked stale, but this request is not
            // rejected here; the next challenge carries a new nonce with stale=true.
            this.nonceTable.remove(peer);
            this.stale.put(peer, Boolean.TRUE);
          }

        // The header's nonce must equal the one issued to this address; otherwise the entry is
        // dropped so the next challenge issues a new one.
        if (((String) otable[1]).equals(nonce) == false) {
          this.nonceTable.remove(peer); // only one nonce allowed/client
          this.stale.put(peer, Boolean.TRUE);
          throw new ServletException("Wrong client address");
        }

        // The realm name must be in the user's domain list; a null list also fails.
        if (user.domains != null &&
          user.domains.contains(w3req.domain.name) == true) {
          w3req.accountName = user.name;
        } else {
          throw new ServletException("Digest authorization failed");
        }

      } else {
        // A missing header takes the same catch path, which is how the first challenge is sent.
        throw new ServletException("Authorization required");
      }

    } catch (ServletException ex) {
      // Every ServletException from the checks ends here: a challenge is attached and the same
      // exception is rethrown.
      String peer = request.getRemoteAddr();

      if (this.nonceTable.containsKey(peer) == false) {
        long time = System.currentTimeMillis();
        nonce = OwnURLConnection.hash(md5, new StringBuilder(32)
          .append(peer).append(":")
          .append(time).append(":")
          .append(this.privateKey).toString());

        Object otable[] = new Object[2];
          otable[0] = new Long(time);
          otable[1] = nonce;

        this.nonceTable.put(peer, otable);
      } else {
        // An existing nonce is reused, so repeated failures from one address see the same nonce
        // until it is removed.
        Object otable[] = this.nonceTable.get(peer);
        nonce = (String) otable[1];
      }

        // stale.remove returns the mark and clears it, so stale=true appears in just one challenge
        // after each drop.
        w3req.challenge = new StringBuilder()
          .append("Digest realm=\"")    .append(w3req.domain.name)  .append("\",\n")
          .append("\tdomain=\"")         .append(request.getRequestURI())  .append("\",\n")
          .append("\tnonce=\"")          .append(nonce)              .append("\",\n")
          .append("\tstale=")            .append(this.stale.remove(peer) != null ? "true" : "false").append(",\n")
          .append("\talgorithm=MD5")
          .toString();

      throw ex;
    }
  }
}
