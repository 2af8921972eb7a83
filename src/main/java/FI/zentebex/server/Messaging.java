package FI.zentebex.server;

import FI.zentebex.OwnURLConnection;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web pages of the mail and news servlets. Under the servlet's path B:
 * B?new= (or B alone) is the main page, a frame set of the list and the message read;
 * B/list/... is the pop3: or nntp: URL of the same path and query on the server named by the
 * parameter host, rendered with links back to B/list/; a request with the parameter form, or
 * with to and nothing else to show, is the form of a new message, which is posted to B and
 * sent through mailto: (smtp: to the parameter sendHost) or posted to the news groups. A PUT
 * delivers its body to users of the local msg: store.
 * A form posted to B/list/move moves or deletes the checked messages.
 */
public class Messaging {

  /**
   * The path of the request below the servlet, "" when none.
   */
  static String pathInfo(HttpServletRequest req) {
    return req.getPathInfo() != null ? req.getPathInfo() : "";
  }

  static String base(HttpServletRequest req) {
    return req.getContextPath() + req.getServletPath();
  }

  static String value(HttpServletRequest req, String name) {
    String s = req.getParameter(name);
    return s != null ? s : "";
  }

  /**
   * Opens the URL for the request: its header fields go on, but for Host, and the session,
   * context and servlet paths are set.
   */
  static OwnURLConnection open(HttpServlet servlet, HttpServletRequest req, String spec, Map<String, String> servletPathTable) throws IOException {
    OwnURLConnection uc = (OwnURLConnection)new URL(spec).openConnection();
    for (Enumeration<String> names = req.getHeaderNames(); names.hasMoreElements(); ) {
      String name = names.nextElement();
      if (!name.equalsIgnoreCase("host") && !name.equalsIgnoreCase("content-length")) uc.setRequestProperty(name, req.getHeader(name));
    }
    uc.setServletContext(servlet.getServletContext());
    uc.servletPathTable = servletPathTable;
    uc.httpSession = req.getSession(true);
    return uc;
  }

  /**
   * Copies the reply of the connection to the response and closes the connection.
   */
  static void reply(OwnURLConnection uc, InputStream in, HttpServletResponse res) throws IOException {
    try {
      int code = uc.getResponseCode();
      res.setStatus(code > 0 ? code : HttpServletResponse.SC_OK);
      String name;
      for (int i = 1; uc.getHeaderField(i) != null; i++)
        if ((name = uc.getHeaderFieldKey(i)) != null && !name.equalsIgnoreCase("content-length")) res.addHeader(name, uc.getHeaderField(i));
      if (in != null) {
        OutputStream out = res.getOutputStream();
        byte[] buffer = new byte[Support.bufferLength];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
      }
      // e.g. deletes a message read with delete=
      uc.complete();
    } finally {
      uc.disconnect();
    }
  }

  static void page(HttpServletResponse res, String title, String body) throws IOException {
    res.setContentType("text/html; charset=UTF-8");
    Support.writeBytes(res.getOutputStream(), "<html><head><title>" + Support.htmlString(title) + "</title></head><body>\n"
                       + body + "</body></html>\n", "UTF-8");
  }

  public static void get(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res, ResourceBundle messages,
                         String kind, String serverHost, Map<String, String> servletPathTable) throws IOException, InterruptedException {
    String path = pathInfo(req), query = req.getQueryString(), base = base(req);
    boolean news = kind.equals("news"), list = path.startsWith("/list/");
    if (req.getParameter("new") != null || !list && req.getParameter("form") == null && req.getParameter("to") == null) {
      // The main page
      String src = base + "/list/" + (query != null ? "?" + query.replaceAll("(^|&)new=[^&]*", "") : "");
      res.setContentType("text/html; charset=UTF-8");
      Support.writeBytes(res.getOutputStream(), "<html><head><title>" + Support.htmlString(kind) + "</title></head>\n"
                         + "<frameset rows=\"50%,50%\"><frame name=list src=\"" + Support.htmlString(src)
                         + "\"><frame name=message></frameset></html>\n", "UTF-8");
      return;
    }
    if (!list) {
      // The form of a new message, or of a reply: to the sender, with also= to the others too
      String to = value(req, "to"), subject = value(req, "subject");
      if (req.getParameter("also") != null && req.getParameter("alsoto") != null) to += "," + req.getParameter("alsoto");
      if (req.getParameter("form") != null && !subject.equals("") && !subject.regionMatches(true, 0, "Re:", 0, 3)) subject = "Re: " + subject;
      String hidden = "";
      for (String name : new String[] {"host", "sendHost", "from"})
        if (req.getParameter(name) != null)
          hidden += "<input type=hidden name=" + name + " value=\"" + Support.htmlString(req.getParameter(name)) + "\">\n";
      page(res, messages.getString("newMessage"), "<h1>" + messages.getString("newMessage") + "</h1>\n<form action=\"" + base
           + "\" method=post>\n" + hidden + messages.getString(news ? "groups" : "to") + " <input name=to size=60 value=\""
           + Support.htmlString(to) + "\"><br>\n" + (news ? "" : "Cc <input name=cc size=60 value=\""
           + Support.htmlString(req.getParameter("also") != null ? value(req, "alsocc") : "") + "\"><br>\n")
           + messages.getString("subject") + " <input name=subject size=60 value=\"" + Support.htmlString(subject) + "\"><br>\n"
           + "<textarea name=body rows=20 cols=72></textarea><br>\n<input type=submit value=\"" + messages.getString("send")
           + "\">\n</form>\n");
      return;
    }
    String host = req.getParameter("host") != null ? req.getParameter("host") : serverHost, rest = path.substring(6);
    if (host == null) host = "";
    OwnURLConnection uc = open(servlet, req, (news ? "nntp" : "pop3") + "://" + host + "/" + rest
                               + (query != null ? "?" + query : ""), servletPathTable);
    // Links of the list lead under the folder of this page, that of a group or of a message
    String root = base + "/list/" + rest;
    if (news && rest.equals("") && req.getParameter("group") != null) root += req.getParameter("group");
    uc.requestRoot = root.endsWith("/") ? root : root + "/";
    reply(uc, uc.getInputStream(), res);
  }

  public static void post(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res, ResourceBundle messages,
                          String protocol) throws IOException, InterruptedException {
    String path = pathInfo(req);
    if (path.startsWith("/list/")) {
      // A form of the list: its contents go on as they are, so the body is taken before host= of the query
      req.getInputStream();
      String query = req.getQueryString(), host = req.getParameter("host");
      OwnURLConnection uc = open(servlet, req, protocol + "://" + (host != null ? host : "") + "/" + path.substring(6)
                                 + (query != null ? "?" + query : ""), null);
      send(uc, req, res);
      return;
    }
    boolean news = protocol.equals("nntp");
    // The form was sent from a page in UTF-8
    req.setCharacterEncoding("UTF-8");
    String to = value(req, "to").trim(), sendHost = req.getParameter("sendHost"), host = req.getParameter("host");
    String spec = news ? "nntp://" + (host != null ? host : "") + "/" + to.replace(" ", "")
      : sendHost != null && !sendHost.equals("") ? "smtp://" + sendHost + "/" + to : "mailto:" + to;
    OwnURLConnection uc = (OwnURLConnection)new URL(spec).openConnection();
    if (!news && req.getHeader("authorization") != null) uc.setRequestProperty("Authorization", req.getHeader("authorization"));
    for (String name : new String[] {"From", "Cc", "Subject"})
      if (!value(req, name.toLowerCase()).equals("")) uc.setRequestProperty(name, Support.encodeWords(value(req, name.toLowerCase())));
    uc.setRequestProperty("MIME-Version", "1.0");
    uc.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
    uc.setDoOutput(true);
    OutputStream out = uc.getOutputStream();
    out.write(value(req, "body").replaceAll("\r?\n", "\r\n").getBytes("UTF-8"));
    out.close();
    uc.getInputStream();
    int code = uc.getResponseCode();
    uc.disconnect();
    if (code != HttpServletResponse.SC_NO_CONTENT && code != HttpServletResponse.SC_OK) {
      res.sendError(code > 0 ? code : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    page(res, messages.getString("messageSent"), "<h1>" + messages.getString("messageSent") + "</h1>\n" + Support.htmlString(to) + "\n");
  }

  /**
   * Delivers the body of the request, a message with its header fields, to the users of this
   * host named in the path, e.g. /bob,carol, in the local msg: store.
   */
  public static void put(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res, Object unused) throws IOException {
    String path = pathInfo(req), to = "";
    for (String user : path.substring(path.startsWith("/") ? 1 : 0).split(","))
      if (!user.equals("")) to += (to.equals("") ? "" : ",") + user + "@localhost";
    OwnURLConnection uc = open(servlet, req, "msg://localhost/" + to, null);
    uc.connect();
    // The fields of the request are those of the message, but for the credentials
    uc.unsetRequestProperty("authorization");
    uc.unsetRequestProperty("cookie");
    send(uc, req, res);
  }

  /**
   * Sends the body of the request through the connection and answers with its reply.
   */
  static void send(OwnURLConnection uc, HttpServletRequest req, HttpServletResponse res) throws IOException {
    uc.setDoOutput(true);
    OutputStream out = uc.getOutputStream();
    InputStream in = req.getInputStream();
    byte[] buffer = new byte[Support.bufferLength];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    out.close();
    reply(uc, uc.getInputStream(), res);
  }

}
