package FI.zentebex.cellular;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * HTML turned into WML (Html2Wml) and into TTML (CellularEngine.filter, the step of Html2Ttml),
 * and CellularEngine.main both ways.
 */
public class ConversionTest
{
  static URL page = ConversionTest.class.getResource("page.html");

  @Test
  public void htmlToWmlDeck() throws Exception
  {
    final InputStream body = new BufferedInputStream(page.openStream());
    final ServletInputStream in = new ServletInputStream() {
        public int read() throws java.io.IOException { return body.read(); }
        public boolean markSupported() { return true; }
        public void mark(int limit) { body.mark(limit); }
        public void reset() throws java.io.IOException { body.reset(); }
      };
    final StringWriter deck = new StringWriter();
    final String[] type = new String[1];
    HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
        switch (method.getName()) {
          case "getRequestURL": return new StringBuffer("http://127.0.0.1/shop/page.html");
          case "getInputStream": return in;
          case "getContentType": return "text/html";
          default: return null;
        }
      });
    HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class[] {HttpServletResponse.class}, (proxy, method, args) -> {
        if (method.getName().equals("setContentType")) type[0] = (String)args[0];
        return method.getName().equals("getWriter") ? new PrintWriter(deck, true) : null;
      });

    new Html2Wml().service(request, response);
    String wml = deck.toString();

    assertEquals("text/vnd.wap.wml", type[0]);
    assertTrue(wml, wml.contains("<b>Welcome</b>"));
    assertTrue(wml, wml.contains("<em>shop</em>"));
    assertTrue(wml, wml.contains("<a href=\"news.html\">News</a>"));
    assertTrue(wml, wml.contains("who:<input name=\"who\" value=\"Ann\"/>"));
    assertTrue(wml, wml.contains("size:<select name=\"size\" value=\"l\">"));
    assertTrue(wml, wml.contains("<go method=\"post\" href=\"http://127.0.0.1/shop/order\">"));
    assertTrue(wml, wml.contains("<postfield name=\"id\" value=\"7\"/>"));
    assertTrue(wml, wml.contains("<postfield name=\"who\" value=\"$(who)\"/>"));
    // One card, well formed (the DTD is not fetched).
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    assertEquals(1, factory.newDocumentBuilder()
                   .parse(new ByteArrayInputStream(wml.getBytes("ISO-8859-1")))
                   .getElementsByTagName("card").getLength());
  }

  @Test
  public void htmlToTtml() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    assertTrue(CellularEngine.filter(null, new BufferedInputStream(page.openStream()), out,
                                     new URL("http://127.0.0.1/shop/page.html"), false, true));
    String ttml = out.toString("ISO-8859-1");

    assertTrue(ttml, ttml.startsWith("Welcome to the shop! News*1 and Help*2\n"));
    assertTrue(ttml, ttml.contains("><F*1\n<who:Ann\n<.gift\n.> yes\n>.size\n.>*s\n.> l\n"));
  }

  @Test
  public void engineMain() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream systemOut = System.out;
    InputStream systemIn = System.in;

    System.setOut(new PrintStream(out, true, "ISO-8859-1"));
    try {
      CellularEngine.main(new String[] {page.toString()});
      System.setIn(new ByteArrayInputStream("<who:Bob\n>.size\n.>*s\n.> l\n".getBytes()));
      CellularEngine.main(new String[0]);
    } finally {
      System.setOut(systemOut);
      System.setIn(systemIn);
    }
    String printed = out.toString("ISO-8859-1");

    assertTrue(printed, printed.startsWith("Welcome to the shop! News*1 and Help*2\n><F*1\n"));
    assertTrue(printed, printed.matches("(?s).*fields=\\[.*who.*Bob.*size.*l.*\\]\\s*"));
  }
}
