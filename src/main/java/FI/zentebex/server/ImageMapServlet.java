package FI.zentebex.server;

import FI.zentebex.common.Support;

import java.awt.Point;
import java.awt.Polygon;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  A parser for 'clickable image map' files.
 *  The final destination is determined on the basis of imagemap file and mouse
 *  click coordinates, given in the query string as 'x,y'.
 *
 *  The mapping file can contain following lines:
 *
 *  # Arbitrary comment
 *  base <URL>      --- to define base address for next 'default', 'point', etc lines.
 *  base_uri <URL>      "map" keyword presents the currently used imagemap
 *                      URL (derived from path info) and "referer" keyword the Referer header
 *  default address ["text"]
 *  point address x,y
 *  rect address x,y x,y ["text"]
 *  rectangle address x,y x,y ["text"]
 *  circle address x,y x,y ["text"]
 *  circ address x,y x,y ["text"]
 *  poly address x,y x,y ... ["text"]
 *  polygon address x,y x,y ... ["text"]
 *  text "text"
 *
 *  If areas overlap in the mapfile, the area encountered first is chosen.
 *  If no area is hit, the nearest 'point' is chosen, otherwise the last
 *  'default' encountered.
 *
 *  Without click coordinates (or with 0,0) a menu page listing all entries is sent.
 */
public class ImageMapServlet extends HttpServlet {

  final static long serialVersionUID = 0;

  public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    Point coordinates = new Point(0, 0);

    String arg;
    if ((arg = request.getQueryString()) != null) {

      StringTokenizer st = new StringTokenizer(arg, ",");
      if (st.countTokens() != 2) {
        throw new ServletException("Wrong number of arguments");
      }

      try {
        coordinates = new Point(
          Integer.parseInt(st.nextToken()),
          Integer.parseInt(st.nextToken())
        );
      } catch (NumberFormatException ex) {
        throw new ServletException("Arguments in unknown format");
      }
    }

    /* Default answer is to create a redirect response. Without click
       coordinates a menu page of all entries is generated instead.
     */
    boolean sendMenuEntryList = false;

    int selectedDistance = Integer.MAX_VALUE;
    URL selectedAddress  = null;
    URL defaultAddress   = null;

    if (coordinates.x == 0 && coordinates.y == 0) {
      sendMenuEntryList = true;
    }

    StreamTokenizer tokenizer = new StreamTokenizer(
      new InputStreamReader(request.getInputStream())
    );

    tokenizer.eolIsSignificant(true);
    /* Characters that may appear in unquoted URLs */
    tokenizer.wordChars('!', '!');
    tokenizer.wordChars('#', '/');
    tokenizer.wordChars(':', ';');
    tokenizer.wordChars('=', '=');
    tokenizer.wordChars('?', '@');
    tokenizer.wordChars('_', '_');

    StringTokenizer st = new StringTokenizer(
      request.getProtocol(), "/"
    );

    String menuEntries = (request.getPathInfo() == null) ?
      "/" : request.getPathInfo();

    URL baseURL;
    if (request.getServerPort() != 80) {
      baseURL = new URL(
        st.nextToken() + "://" +
        request.getServerName() + ":" + request.getServerPort() +
        menuEntries
      );
    } else {
      baseURL = new URL(
        st.nextToken() + "://" +
        request.getServerName() + menuEntries
      );
    }
    menuEntries = "";

    try {

      while (tokenizer.nextToken() != tokenizer.TT_EOF) {

        switch (tokenizer.ttype) {

          case StreamTokenizer.TT_WORD :

            String cmd = tokenizer.sval;

            if (cmd.startsWith("#")) {       /* skip comment line */
              do {
                tokenizer.nextToken();
              } while (tokenizer.ttype != '\n' && tokenizer.ttype != tokenizer.TT_EOF);
              continue;
            }

            if (cmd.equalsIgnoreCase("rect") ||
              cmd.equalsIgnoreCase("rectangle")) {

              tokenizer.nextToken();
              String address = tokenizer.sval;
              URL addressURL = new URL(baseURL, address);
              Point point1     = parsePoint(tokenizer);
              Point point2     = parsePoint(tokenizer);
              tokenizer.nextToken();  /* optional comment */

              if (sendMenuEntryList) {
                menuEntries = parseMenuText(
                  tokenizer, addressURL, cmd, menuEntries);
              } else if (pointInRect(coordinates, point1, point2)) {
                sendResponse(response, addressURL);
                return;
              }

              while (tokenizer.ttype != '\n' && tokenizer.ttype != tokenizer.TT_EOF) {
                tokenizer.nextToken();
              }

            } else if (cmd.equalsIgnoreCase("circle") ||
              cmd.equalsIgnoreCase("circ")) {

              tokenizer.nextToken();
              String address = tokenizer.sval;
              URL addressURL = new URL(baseURL, address);
              Point point1     = parsePoint(tokenizer);
              Point point2     = parsePoint(tokenizer);
              tokenizer.nextToken();  /* optional comment */

              if (sendMenuEntryList) {
                menuEntries = parseMenuText(
                  tokenizer, addressURL, cmd, menuEntries);
              } else if (pointInCircle(coordinates, point1, point2)) {
                sendResponse(response, addressURL);
                return;
              }

              while (tokenizer.ttype != '\n' && tokenizer.ttype != tokenizer.TT_EOF) {
                tokenizer.nextToken();
              }

            } else if (cmd.equalsIgnoreCase("poly") ||
              cmd.equalsIgnoreCase("polygon")) {

              tokenizer.nextToken();
              String address = tokenizer.sval;
              URL addressURL = new URL(baseURL, address);

              tokenizer.nextToken();  /* read the arguments */
              Vector<Point> v = new Vector<Point>(3);
              while (tokenizer.ttype == tokenizer.TT_NUMBER) {
                tokenizer.pushBack();
                v.addElement(parsePoint(tokenizer));
                tokenizer.nextToken();
              }

              if (sendMenuEntryList) {
                menuEntries = parseMenuText(
                  tokenizer, addressURL, cmd, menuEntries);
              } else if (pointInPoly(coordinates, v) == true) {
                sendResponse(response, addressURL);
                return;
              }

              while (tokenizer.ttype != '\n' && tokenizer.ttype != tokenizer.TT_EOF) {
                tokenizer.nextToken();
              }

            } else if (cmd.equalsIgnoreCase("point")) {

              tokenizer.nextToken();
              String address = tokenizer.sval;
              URL addressURL = new URL(baseURL, address);
              Point point3     = parsePoint(tokenizer);

              if (distanceSquared(coordinates, point3) < selectedDistance) {
                selectedDistance = distanceSquared(coordinates, point3);
                selectedAddress  = addressURL;
              }
              if (sendMenuEntryList) {
                menuEntries = parseMenuText(
                  tokenizer, addressURL, cmd, menuEntries);
              }

              do {
                tokenizer.nextToken();
              } while (tokenizer.ttype != '\n' && tokenizer.ttype != tokenizer.TT_EOF);

            } else if (cmd.equalsIgnoreCase("default")) {

              tokenizer.nextToken();
              String address = tokenizer.sval;
              defaultAddress = new URL(baseURL, address);

              tokenizer.nextToken();  /* optional comment */

              if (sendMenuEntryList) {
                menuEntries = parseMenuText(
                  tokenizer, defaultAddress, cmd, menuEntries);
              }

              while (tokenizer.ttype != '\n' && tokenizer.ttype != tokenizer.TT_EOF) {
                tokenizer.nextToken();
              }

            } else if (cmd.equalsIgnoreCase("base") ||
                       cmd.equalsIgnoreCase("base_uri")) {

              tokenizer.nextToken();
              String address = tokenizer.sval;

              String localPath =
                (request.getPathInfo() == null) ? "/" : request.getPathInfo();

              if (address.equalsIgnoreCase("map")) {
                st = new StringTokenizer(
                  request.getProtocol(), "/"
                );
                if (request.getServerPort() != 80) {
                  baseURL = new URL(
                    st.nextToken() + "://" +
                    request.getServerName() + ":" + request.getServerPort() +
                    localPath
                  );
                } else {
                  baseURL = new URL(
                    st.nextToken() + "://" +
                    request.getServerName() +
                    localPath
                  );
                }
              } else if (address.equalsIgnoreCase("referer")) {
                String referer = request.getHeader("referer");
                if (referer != null) {
                  baseURL = new URL(referer);
                }
              } else {
                baseURL = new URL(address);
              }

              do {
                tokenizer.nextToken();
              } while (tokenizer.ttype != '\n' && tokenizer.ttype != tokenizer.TT_EOF);

            } else if (cmd.equalsIgnoreCase("text")) {        /* used for menu annotations */

              tokenizer.nextToken();

              if (sendMenuEntryList && tokenizer.ttype == '"') {
                menuEntries += tokenizer.sval;
                tokenizer.nextToken();
              }
              while (tokenizer.ttype != '\n' && tokenizer.ttype != tokenizer.TT_EOF) {
                tokenizer.nextToken();
              }

            } else {
              throw new ServletException("Unknown type: " + tokenizer.sval);
            }

            break;

          default :
            break;
        }
      }

      if (sendMenuEntryList) {
        sendMenuResponse(response, menuEntries);
        return;
      }

      if (selectedAddress != null) {
        sendResponse(response, selectedAddress);
      } else {
        sendResponse(response, defaultAddress);
      }

    } catch (Exception ex) {
      throw new ServletException(ex.getMessage() + " at line " + tokenizer.lineno());
    }
  }

  /**
   *  Reads '[-]<num>,[-]<num>' construction from stream
   */
  static protected Point parsePoint(StreamTokenizer tokenizer)
    throws ServletException, IOException {

    Point p = new Point(0, 0);

    tokenizer.ordinaryChar(',');
    tokenizer.nextToken();

    if (tokenizer.ttype == tokenizer.TT_NUMBER) {
      p.x = (int) tokenizer.nval;
    } else {
      throw new ServletException(
        "Number expected in mapfile line " + tokenizer.lineno());
    }

    if (tokenizer.nextToken() != ',') {
      throw new ServletException(
        "Comma expected in mapfile line " + tokenizer.lineno());
    }

    tokenizer.nextToken();

    if (tokenizer.ttype == tokenizer.TT_NUMBER) {
      p.y = (int) tokenizer.nval;
    } else {
      throw new ServletException(
        "Number expected in mapfile line " + tokenizer.lineno());
    }

    tokenizer.wordChars(',', ',');
    return p;
  }

  /**
   *  Appends a menu entry for the address, using the quoted text if present.
   */
  static protected String parseMenuText(
    StreamTokenizer tokenizer, URL address, String type, String text)
    throws IOException {

    text += "<p><a href=\"" + Support.htmlString(address.toString()) + "\">";

    if (tokenizer.ttype == '"') {
      text += tokenizer.sval;
      tokenizer.nextToken();
    } else {
      text += "(" + type + ") " + Support.htmlString(address.toString());
    }

    text += "</a>\n";

    return text;
  }

  /**
   *  Checks if a point is inside a rectangle defined by 2 points
   */
  static protected final boolean pointInRect(Point t, Point p, Point q) {
    return (
      (t.x >= p.x && t.x <= q.x) &&
      (t.y >= p.y && t.y <= q.y));
  }

  /**
   *  Checks if a point is inside a circle defined by 2 points as center & edge
   */
  static protected final boolean pointInCircle(Point t, Point p, Point q) {
    return distanceSquared(t, p) < distanceSquared(q, p);
  }

  /**
   *  Calculate distance between two points -- squared -- without sqrt
   */
  static protected final int distanceSquared(Point p, Point q) {
    return (p.x - q.x) * (p.x - q.x) + (p.y - q.y) * (p.y - q.y);
  }

  /** Checks if a point is inside a polygon defined by stack of vertexes.
   *  Class Polygon in java.awt is used.
   */
  static protected boolean pointInPoly(Point t, Vector<Point> v) {

    int x[] = new int[v.size()];
    int y[] = new int[v.size()];
    for (int i = 0; i < v.size(); i++) {
      x[i] = v.elementAt(i).x;
      y[i] = v.elementAt(i).y;
    }
    return new Polygon(x, y, v.size()).contains(t.x, t.y);
  }

  /**
   *  Creates the menu page to be sent to client when no click coordinates are given.
   *
   *  Very simple HTML page with all entries being hot anchors.
   */
  protected void sendMenuResponse(HttpServletResponse response, String menuText)
    throws IOException {

    ServletOutputStream os = response.getOutputStream();
    response.setContentType("text/html");

    os.println("<html>");
    os.println("<head><title>Imagemap Menu</title></head>");
    os.println("<body>");
    os.println("<h1>Imagemap Menu</h1>");
    os.println(menuText);
    os.println("</body>");
    os.println("</html>");
  }

  protected void sendResponse(HttpServletResponse response, URL url)
    throws IOException {

    if (url != null) {
      response.sendRedirect(url.toString());
    } else {
      response.sendError(
        HttpServletResponse.SC_NOT_FOUND,
        "No default specified.");
    }
  }
}
