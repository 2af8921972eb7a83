package FI.zentebex.server;

import FI.zentebex.common.ConvertOutputStream;
import FI.zentebex.common.Support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//
// Filters continuos data to search part, which matches given patterns.
// Following parameters are read from content-type header parameters:
//   header  - html markup in front of search results
//   trailer - html markup following search results
//   start   - html markup in front of each search match
//   end     - html markup following each search match
//   search  - search words separated by commas, ie. day,night,azaz
//

public class SearchFilter extends HttpServlet
{
  static final long serialVersionUID = 0;

  //
  // OutputStream that buffers and searches buffer for matches
  //

  class SearchOutputStream extends ConvertOutputStream
  {
    ByteArrayOutputStream bout;
    OutputStream target;
    String[] searchStrings;
    String start, end;

    SearchOutputStream(OutputStream target, String[] searchStrings, String start, String end, String charset) {
      super(target, start, start);
      bout = new ByteArrayOutputStream();
      setCharsetName(charset);
      this.searchStrings = searchStrings;
      this.start = start;
      this.end = end;
      this.target = target;
    }

    //
    // Buffer portion enclosed between start and end markup and search
    // in it
    //

    public String convert(String matched, String replaced) throws IOException {
      if (scan == start) {
        scan = end;
        out = bout;
      } else {
        scan = start;
        out = target;
        byte[] data = bout.toByteArray();
        String text = new String(data, charsetName);
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        bout.reset();
        Support.filter(bin, bout);
        String htmlfied = new String(bout.toByteArray(), charsetName).toLowerCase();
        int i;
        for (i = 0; i < searchStrings.length; i++) {
          if (htmlfied.indexOf(searchStrings[i]) != -1) {
            Support.writeBytes(out, start, charsetName);
            Support.writeBytes(out, text, charsetName);
            Support.writeBytes(out, end, charsetName);
            out.flush();
            break;
          }
        }
        bout.reset();
      }
      return "";
    }
  }

  //
  // Read parameters and initialize filter
  //

  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String charpart = request.getCharacterEncoding();
    String charset = charpart != null ? Support.getCharacterEncoding(charpart) : null;
    if (charset == null)
      charset = "8859_1";

    W3Request w3r = (W3Request) request;
    Map attr = new HashMap();

    Support.getParameters(w3r.getHeader("content-type"), attr);
    InputStream in = w3r.getInputStream();
    response.setContentType("text/html" + (charpart != null ? "; charset=" + charpart : ""));
    ServletOutputStream out = response.getOutputStream();
    String header = (String) attr.get("header");
    String trailer = (String) attr.get("trailer");
    String start = (String) attr.get("start");
    String end = (String) attr.get("end");

    String search = (String) attr.get("search");
    StringTokenizer st = new StringTokenizer(search, ",");
    String[] searchStrings = new String[st.countTokens()];
    for (int i = 0; i < searchStrings.length; i++)
      searchStrings[i] = st.nextToken().toLowerCase();
    if (header != null)
      out.print(header);
    SearchOutputStream sout = new SearchOutputStream(out, searchStrings, start, end, charset);

    byte[] buf = new byte[Support.bufferLength];
    int ch;
    while ((ch = in.read(buf)) > 0)
      sout.write(buf, 0, ch);
    if (trailer != null)
      out.print(trailer);
  }
}
