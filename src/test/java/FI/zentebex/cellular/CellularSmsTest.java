package FI.zentebex.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import FI.zentebex.SmsCentre;
import FI.zentebex.server.W3ServerTest;

import java.io.File;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The running server with the gateway on the CIMD transport: a phone browses by text messages. */
public class CellularSmsTest {
  static SmsCentre centre;

  @BeforeClass
  public static void start() throws Exception {
    centre = new SmsCentre();
    File data = W3ServerTest.dataDirectory(
      "documents/page.html", "<html><body><p>Hello, <a href=\"/next.html\">next</a></p></body></html>\n",
      "documents/next.html", "<html><body><p>The next page</p></body></html>\n",
      "documents/form.html", "<html><body><form action=\"/echo\" method=\"post\"><input name=\"word\"></form></body></html>\n",
      "documents/find.html", "<html><body><form action=\"/echo\" method=\"get\"><input name=\"word\"></form></body></html>\n",
      "documents/private/page.html", "<html><body><p>A private page</p></body></html>\n",
      "documents/phone/page.html", "<html><body><p>The phone's page</p></body></html>\n",
      "tones/bells.nfo", "bells\n", "tones/bells.ota", "\u0002\u004a\u003a\u0051\u00a5",
      "domains", "users=/private/*\nphones:mobile=/phone/*\n",
      "users", "alice:alice:users:secret\n5550199:phone:phones:-\n",
      "mime_types", "\"text/html .text/x-ttml:ttml\"=html\n\"application/octet-stream\"=*\n");
    W3ServerTest.write(new File(data, "servlets"), "sms FI.zentebex.cellular.CellularEngine\n\tdatagramType=\"cimd\"\n\tbindAddress=\"5550100\"\n" +
      "ttml FI.zentebex.cellular.Html2Ttml\necho FI.zentebex.server.ServletsTest$Echo\nmobile FI.zentebex.server.MobileServlet\n" +
      "tones FI.zentebex.server.RingingTones\n\tmsisdn=\"5550100\"\n\tdirectory=\"" + new File(data, "tones").getPath() + "\"\n");
    CellularEngineTest.gateway(data);
  }

  @AfterClass
  public static void end() throws Exception {
    CellularEngineTest.end();
    centre.stop();
  }

  /** Sends text as the phone and gives the gateway's whole reply (its texts to port 10), without the centre's and the fragments' header lines. */
  static String reply(String text) throws Exception {
    int first = centre.messages(0).size();
    centre.send("5550199", "5550100", 5580, text);
    Vector<String> messages = new Vector<String>();
    String[] fragment = {"", "", "-"};
    for (int count = first + 1; !fragment[1].equals(fragment[2]); count++) {
      String last = centre.messages(count).get(count - 1);
      if (last.indexOf("\nPort: 10\n") == -1) continue;
      messages.add(last);
      int header = last.indexOf("\n\n><") + 4;
      fragment = last.substring(header, last.indexOf('\n', header)).split("-");
    }
    StringBuffer reply = new StringBuffer();
    for (String message : messages) {
      int body = message.indexOf("\n\n><") + 2;
      reply.append(message.substring(message.indexOf('\n', body) + 1));
    }
    return reply.toString();
  }

  @Test(timeout = 30000)
  public void pageAndItsLinkByTextMessages() throws Exception {
    String ttml = reply("page.html");
    assertTrue(ttml, ttml.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/x-ttml\r\n"));
    assertTrue(ttml, ttml.endsWith("\r\n\r\nHello, next*1\n.<\n<>*" + ttml.substring(ttml.indexOf("<>*") + 3, ttml.lastIndexOf('-')) + "-1\n"));
    // the reply without the star chooses the link, which the link store keeps by its number
    String next = reply(ttml.substring(ttml.indexOf("<>*")).replace("*", ""));
    assertTrue(next, next.endsWith("\r\n\r\nThe next page"));
  }

  @Test(timeout = 30000)
  public void formReplyPostsItsFields() throws Exception {
    String ttml = reply("form.html");
    assertTrue(ttml, ttml.endsWith("\r\n\r\n><F*1\n<word:\n><-" + ttml.substring(ttml.indexOf("><-") + 3, ttml.lastIndexOf('-')) + "-1\n><\n"));
    // the form sent back without its star and with a value in its field is posted to its action
    String answer = reply(ttml.substring(ttml.indexOf("><F*1")).replace("F*1", "F1").replace("<word:", "<word:hello"));
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.endsWith("\r\n\r\nhello"));
  }

  @Test(timeout = 30000)
  public void formReplyWithMethodGetSendsItsFieldsInTheQuery() throws Exception {
    String ttml = reply("find.html");
    String answer = reply(ttml.substring(ttml.indexOf("><F*1")).replace("F*1", "F1").replace("<word:", "<word:hello"));
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.endsWith("\r\n\r\nhello"));
  }

  @Test(timeout = 30000)
  public void loginByUserAndPasswordBeforeTheUrl() throws Exception {
    String page = reply("$alice:secret/private/page.html");
    assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n") && page.endsWith("\r\n\r\nA private page"));
  }

  @Test(timeout = 30000)
  public void phoneLogsInByItsNumber() throws Exception {
    String page = reply("phone/page.html");
    assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n") && page.endsWith("\r\n\r\nThe phone's page"));
  }

  @Test(timeout = 30000)
  public void toneWithoutANumberGoesToThePhone() throws Exception {
    int first = centre.messages(0).size();
    String sent = reply("tones?name=bells");
    assertTrue(sent, sent.startsWith("HTTP/1.1 200 OK\r\n"));
    assertEquals("To: 5550199\nFrom: 5550100\nPort: 5505\nTransport: nbs\n\n\u0002\u004a\u003a\u0051\u00a5", centre.messages(0).get(first));
  }
}
