package FI.zentebex.cellular;

import static org.junit.Assert.*;

import FI.zentebex.server.Field;
import FI.zentebex.server.LdapStoreTest;
import FI.zentebex.server.W3Server;
import FI.zentebex.server.W3ServerTest;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTML turned into WML (Html2Wml) and into TTML (Html2Ttml) as conversion steps of a running
 * server, and CellularEngine.main both ways.
 */
public class ConversionTest
{
  static URL page = ConversionTest.class.getResource("page.html");
  static InMemoryDirectoryServer directory;
  static int port;

  /**
   * A server whose text/html pages go through Html2Wml for clients that accept WML and through
   * Html2Ttml for those that accept TTML; the link store is an in-memory directory.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    directory = LdapStoreTest.directory();
    File data = W3ServerTest.dataDirectory(
      "documents/shop/page.html", new String(page.openStream().readAllBytes(), "ISO-8859-1"),
      "documents/shop/form.html", "<p><a href=\"a.html\">A</a> <a name=\"x\">x</a></p><form action=\"/go\" method=\"post\">" +
      "<input type=radio name=r value=a><input type=radio name=r value=b><input type=checkbox name=c>" +
      "<select name=one><option>only</option></select><input name=t></form>",
      "mime_types", "\"text/html .text/vnd.wap.wml:html2wml .text/x-ttml:html2ttml\"=html\n",
      "servlets", "html2wml FI.zentebex.cellular.Html2Wml\nhtml2ttml FI.zentebex.cellular.Html2Ttml\n");
    port = W3ServerTest.start(data, LdapStoreTest.ldapURL(directory)).port;
  }

  @AfterClass
  public static void end()
  {
    W3Server.shutdown();
    directory.shutDown(true);
  }

  static String get(String path, String accept) throws Exception
  {
    Map<String, String> response = W3ServerTest.request(port, "GET " + path + " HTTP/1.0\r\nAccept: " + accept + "\r\n\r\n");
    assertTrue(response.get(""), response.get("").matches("HTTP/1\\.[01] 200 .*"));
    return response.get("content-type") + "\n" + response.get("body");
  }

  @Test
  public void htmlToWmlDeck() throws Exception
  {
    String wml = get("/shop/page.html", "text/vnd.wap.wml");

    assertTrue(wml, wml.startsWith("text/vnd.wap.wml\n"));
    assertTrue(wml, wml.contains("<wml><card id=\"a\"><p>\n<b>\nWelcome</b> to the<em> shop</em> !\n" +
                                 "<a href=\"news.html\">News &amp; views</a> and <a href=\"/help/index.html?x=1\"> Help</a>" +
                                 "who:<input name=\"who\" value=\"Ann\"/>\n" +
                                 "gift:<select name=\"gift\" multiple=\"true\" value=\"yes\">\n<option value=\"gift\"/>\n</select>\n" +
                                 "size:<select name=\"size\" value=\"l\">\n<option value=\"s\"/>\n<option value=\"l\"/>\n</select>\n"));
    // The accept action posts each field once.
    assertTrue(wml, wml.contains("<do type=\"accept\">\n<go method=\"post\" href=\"http://127.0.0.1:" + port + "/shop/order\">\n" +
                                 "<postfield name=\"who\" value=\"$(who)\"/><postfield name=\"id\" value=\"7\"/>" +
                                 "<postfield name=\"$(gift)\" value=\"\"/><postfield name=\"size\" value=\"$(size)\"/></go></do>\n" +
                                 "</p></card></wml>"));
    // One card, well formed (the DTD is not fetched).
    DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    assertEquals(1, parser.parse(new ByteArrayInputStream(wml.substring(wml.indexOf('\n') + 1).getBytes("ISO-8859-1")))
                   .getElementsByTagName("card").getLength());
  }

  @Test
  public void anchorsAndGroupsOfWml() throws Exception
  {
    String wml = get("/shop/form.html", "text/vnd.wap.wml");

    // a named anchor is not closed, a radio group is a single choice, and a select of one option
    // is a fixed field only
    assertFalse(wml, wml.contains("x</a>"));
    assertTrue(wml, wml.contains("r:<select name=\"r\">\n"));
    assertTrue(wml, wml.contains("c:<select name=\"c\" multiple=\"true\">\n<option value=\"c\"/>\n</select>\nt:<input"));
    assertTrue(wml, wml.contains("<postfield name=\"one\" value=\"only\"/><postfield name=\"t\""));
  }

  @Test
  public void htmlToTtml() throws Exception
  {
    String ttml = get("/shop/page.html", "text/x-ttml");

    // the links get their numbers in the link store
    // a client that is not a plain text phone answers the form directly
    assertTrue(ttml, ttml.matches("text/x-ttml\nWelcome to the shop ! News & views\\*1 and Help\\*2\n><F1\n<who:Ann\n<\\.gift\n\\.> yes\n"
                                  + ">\\.size\n\\.>\\*s\n\\.> l\n\\.<\n<>\\*[0-9a-z]+-1\n<>\\*[0-9a-z]+-2\n><-[0-9a-z]+-1\n><\n><ROrder\n"));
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

    assertTrue(printed, printed.startsWith("Welcome to the shop ! News & views*1 and Help*2\n><F*1\n"));
    assertTrue(printed, printed.matches("(?s).*\nfields=\\[[^,]+, [^,]+\\]\\s*"));

    // The fields main prints, as extend reads them from the reply.
    Vector<Object> fields = new Vector<Object>();
    assertNull(CellularEngine.extend(null, new ByteArrayInputStream(reply), fields));
    assertEquals(2, fields.size());
    assertEquals("who=Bob", ((Field)fields.get(0)).getName() + "=" + ((Field)fields.get(0)).getValue());
    assertEquals("size=l", ((Field)fields.get(1)).getName() + "=" + ((Field)fields.get(1)).getValue());
  }
}
