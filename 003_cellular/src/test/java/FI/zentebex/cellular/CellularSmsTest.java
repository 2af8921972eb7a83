package FI.zentebex.cellular;

import static org.junit.Assert.assertTrue;

import FI.zentebex.SmsCentre;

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
    CellularEngineTest.gateway(
      "documents/page.html", "<html><body><p>Hello, <a href=\"/next.html\">next</a></p></body></html>\n",
      "documents/next.html", "<html><body><p>The next page</p></body></html>\n",
      "documents/form.html", "<html><body><form action=\"/echo\" method=\"post\"><input name=\"word\"></form></body></html>\n",
      "documents/find.html", "<html><body><form action=\"/echo\" method=\"get\"><input name=\"word\"></form></body></html>\n",
      "documents/private/page.html", "<html><body><p>A private page</p></body></html>\n",
      "domains", "users=/private/*\n",
      "users", "alice:alice:users:secret\n",
      "mime_types", "\"text/html .text/x-ttml:ttml\"=html\n\"application/octet-stream\"=*\n",
      "servlets", "sms FI.zentebex.cellular.CellularEngine\n\tdatagramType=\"cimd\"\n\tbindAddress=\"5550100\"\n" +
      "ttml FI.zentebex.cellular.Html2Ttml\necho FI.zentebex.server.ServletsTest$Echo\n");
  }

  @AfterClass
  public static void end() throws Exception {
    CellularEngineTest.end();
    centre.stop();
  }

  /** Sends text as the phone and gives the gateway's whole reply, without the centre's and the fragments' header lines. */
  static String reply(String text) throws Exception {
    int first = centre.messages(0).size();
    centre.send("5550199", "5550100", 5580, text);
    Vector<String> messages = new Vector<String>();
    String[] fragment;
    do {
      messages = centre.messages(Math.max(first, messages.size()) + 1);
      String last = messages.lastElement();
      int header = last.indexOf("\n\n><") + 4;
      fragment = last.substring(header, last.indexOf('\n', header)).split("-");
    } while (!fragment[1].equals(fragment[2]));
    StringBuffer reply = new StringBuffer();
    for (String message : messages.subList(first, messages.size())) {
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
    assertTrue(ttml, ttml.endsWith("\r\n\r\n><F1\n<word:\n><-" + ttml.substring(ttml.indexOf("><-") + 3, ttml.lastIndexOf('-')) + "-1\n><\n><RGet answer\n"));
    // the form sent back with a value in its field is posted to its action
    String answer = reply(ttml.substring(ttml.indexOf("><F1")).replace("<word:", "<word:hello"));
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.endsWith("\r\n\r\nhello"));
  }

  @Test(timeout = 30000)
  public void formReplyWithMethodGetSendsItsFieldsInTheQuery() throws Exception {
    String ttml = reply("find.html");
    String answer = reply(ttml.substring(ttml.indexOf("><F1")).replace("<word:", "<word:hello"));
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.endsWith("\r\n\r\nhello"));
  }

  @Test(timeout = 30000)
  public void loginByUserAndPasswordBeforeTheUrl() throws Exception {
    String page = reply("$alice:secret/private/page.html");
    assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n") && page.endsWith("\r\n\r\nA private page"));
  }
}
