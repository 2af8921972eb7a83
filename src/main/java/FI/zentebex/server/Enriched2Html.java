/*
 * Converts a text/enriched request body into HTML written to the response, passing the response's
 * character encoding, mapped through Support, to the converter.
 */
package FI.zentebex.server;

import FI.zentebex.common.Enriched2HtmlInputStream;
import FI.zentebex.common.Support;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Servlet converting MIME type 'text/enriched' to 'text/html'
 *
 */
public class Enriched2Html extends HttpServlet {

  final static long serialVersionUID = 0;

  public Enriched2Html() {
  }

  /**
   *  Method inherited from HttpServlet. Throws ServletException, IOException.
   */
  public void service(HttpServletRequest request,  HttpServletResponse response)
    throws ServletException, IOException {

    String encoding = response.getCharacterEncoding();
    String charset =
      (encoding != null) ? Support.getCharacterEncoding(encoding) : null;

    // The content type is set before the output stream is obtained and written.
    response.setContentType("text/html");

    Enriched2HtmlInputStream.convert(
      request.getInputStream(),
      response.getOutputStream(),
      charset);
  }
}
