/*
 * Converts a plain-text request body to HTML. It sets the text/html content type and copies the
 * body in blocks through the HTML stream that Support wraps around the response stream.
 */
package FI.zentebex.server;

import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet converter from <CODE>text/plain</CODE> to <CODE>text/html</CODE>.
 */
public class Plain2Html extends HttpServlet {
  static final long serialVersionUID = 0;
  Map<String, String> servletPathTable = null;

  @SuppressWarnings("unchecked")
  @Override
  public void init (ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);
    // The path table comes from a context attribute and is passed on to the HTML stream.
    this.servletPathTable = (Map)servletConfig.getServletContext().getAttribute("FI.zentebex.server.W3Server/servletPathTable");
  }

  @Override
  public void service (HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
    String encoding = servletResponse.getCharacterEncoding();
    // The response's character encoding is mapped through Support.getCharacterEncoding; when none
    // is set, null is passed on.
    encoding = encoding != null ? Support.getCharacterEncoding(encoding) : null;
    InputStream inputStream = servletRequest.getInputStream();
    servletResponse.setContentType("text/html");
    OutputStream outputStream = Support.getHtmlOutputStream(servletResponse.getOutputStream(), servletPathTable, encoding);
    byte[] buffer = new byte[Support.bufferLength];
    int i;
    // Copying stops as soon as a read returns 0 or end of stream.
    while ((i = inputStream.read(buffer)) > 0) {
      outputStream.write(buffer, 0, i);
    }
    outputStream.write(0);
  }
} // class
