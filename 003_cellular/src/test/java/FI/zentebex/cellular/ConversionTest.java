package FI.zentebex.cellular;

import static org.junit.Assert.*;

import FI.zentebex.server.Field;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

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
    assertTrue(wml, wml.contains("<wml><card id=\"a\"><p>\n<b>\nWelcome</b> to the<em> shop</em> !\n" +
                                 "<a href=\"news.html\">News</a> and <a href=\"/help/index.html?x=1\"> Help</a>" +
                                 "who:<input name=\"who\" value=\"Ann\"/>\n" +
                                 "gift:<select name=\"gift\" multiple=\"true\" value=\"yes\">\n<option value=\"gift\"/>\n</select>\n" +
                                 "size:<select name=\"size\" value=\"l\">\n<option value=\"s\"/>\n<option value=\"l\"/>\n</select>\n"));
    // The accept action posts each field once.
    assertTrue(wml, wml.contains("<do type=\"accept\">\n<go method=\"post\" href=\"http://127.0.0.1/shop/order\">\n" +
                                 "<postfield name=\"who\" value=\"$(who)\"/><postfield name=\"id\" value=\"7\"/>" +
                                 "<postfield name=\"$(gift)\" value=\"\"/><postfield name=\"size\" value=\"$(size)\"/></go></do>\n" +
                                 "</p></card></wml>"));
    // One card, well formed (the DTD is not fetched).
    DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    assertEquals(1, parser.parse(new ByteArrayInputStream(wml.getBytes("ISO-8859-1")))
                   .getElementsByTagName("card").getLength());
  }

  @Test
  public void htmlToTtml() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    assertTrue(CellularEngine.filter(null, new BufferedInputStream(page.openStream()), out,
                                     new URL("http://127.0.0.1/shop/page.html"), false, true));
    String ttml = out.toString("ISO-8859-1");

    assertEquals("Welcome to the shop ! News*1 and Help*2\n><F*1\n<who:Ann\n<.gift\n.> yes\n>.size\n.>*s\n.> l\n",
                 ttml);
  }

  @Test
  public void engineMain() throws Exception
  {
    byte[] reply = "<who:Bob\n>.size\n.>*s\n.> l\n".getBytes();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream systemOut = System.out;
    InputStream systemIn = System.in;

    System.setOut(new PrintStream(out, true, "ISO-8859-1"));
    try {
      CellularEngine.main(new String[] {page.toString()});
      System.setIn(new ByteArrayInputStream(reply));
      CellularEngine.main(new String[0]);
    } finally {
      System.setOut(systemOut);
      System.setIn(systemIn);
    }
    String printed = out.toString("ISO-8859-1");

    assertTrue(printed, printed.startsWith("Welcome to the shop ! News*1 and Help*2\n><F*1\n"));
    assertTrue(printed, printed.matches("(?s).*\nfields=\\[[^,]+, [^,]+\\]\\s*"));

    // The fields main prints, as extend reads them from the reply.
    Vector<Object> fields = new Vector<Object>();
    assertNull(CellularEngine.extend(null, new ByteArrayInputStream(reply), fields));
    assertEquals(2, fields.size());
    assertEquals("who=Bob", ((Field)fields.get(0)).getName() + "=" + ((Field)fields.get(0)).getValue());
    assertEquals("size=l", ((Field)fields.get(1)).getName() + "=" + ((Field)fields.get(1)).getValue());
  }
}
