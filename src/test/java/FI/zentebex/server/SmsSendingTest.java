package FI.zentebex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import FI.zentebex.SmsCentre;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The running server sends text messages and ringing tones through the stand-in SMS centre. */
public class SmsSendingTest {
  static SmsCentre centre;
  static W3Server server;

  @BeforeClass
  public static void start() throws Exception {
    centre = new SmsCentre();
    File data = W3ServerTest.dataDirectory("tones/bells.nfo", "bells\n", "tones/bells.ota", "\u0002\u004a\u003a\u0051\u00a5",
      "mime_types", "\"text/html\"=html\n\"application/octet-stream\"=*\n");
    W3ServerTest.write(new File(data, "servlets"), "sms FI.zentebex.server.SMServlet\n\tmsisdn=\"5550100\"\n\tdatagramType=\"cimd\"\n" +
      "tones FI.zentebex.server.RingingTones\n\tmsisdn=\"5550100\"\n\tdirectory=\"" + new File(data, "tones").getPath() + "\"\n");
    server = W3ServerTest.start(data);
  }

  @AfterClass
  public static void end() throws Exception {
    W3Server.shutdown();
    server.join(10000);
    centre.stop();
  }

  static Map<String, String> request(String request) throws Exception {
    return W3ServerTest.request(server.port, request);
  }

  @Test(timeout = 30000)
  public void formTextAndRingingToneReachTheCentre() throws Exception {
    char[] text = new char[200];
    Arrays.fill(text, 'x');
    String body = "number=5550199%2C5550197&text=" + new String(text) + "&send=Send";
    assertTrue(request("POST /sms HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " +
      body.length() + "\r\n\r\n" + body).get("").startsWith("HTTP/1.1 200"));
    // the page's form as a browser posts it, a partial boundary in the text
    body = "--xyz\r\nContent-Disposition: form-data; name=\"number\"\r\n\r\n5550196\r\n--xyz\r\n" +
      "Content-Disposition: form-data; name=\"text\"\r\n\r\nHello\r\n--xy\r\n--xyz--\r\n";
    assertTrue(request("POST /sms HTTP/1.0\r\nContent-Type: multipart/form-data; boundary=xyz\r\nContent-Length: " +
      body.length() + "\r\n\r\n" + body).get("").startsWith("HTTP/1.1 200"));
    assertTrue(request("GET /tones?name=bells&number=5550198&go= HTTP/1.0\r\n\r\n").get("").startsWith("HTTP/1.1 200"));
    Vector<String> messages = centre.messages(6);
    assertEquals(6, messages.size());
    for (int i = 0; i < 4; i++)
      assertEquals("To: " + (i < 2 ? "5550199" : "5550197") + "\nFrom: 5550100\nPort: 10\nTransport: cimd\n\n" +
        (i % 2 == 0 ? "><000-002-001\n" + new String(text, 0, 146) : "><000-002-002\n" + new String(text, 146, 54)), messages.get(i));
    assertEquals("To: 5550196\nFrom: 5550100\nPort: 10\nTransport: cimd\n\n><000-001-001\nHello\n--xy", messages.get(4));
    assertEquals("To: 5550198\nFrom: 5550100\nPort: 5505\nTransport: nbs\n\n\u0002\u004a\u003a\u0051\u00a5", messages.get(5));
  }
}
