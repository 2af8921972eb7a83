package FI.zentebex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import FI.zentebex.SmsCentre;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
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
  static int port;

  @BeforeClass
  public static void start() throws Exception {
    centre = new SmsCentre();
    File root = Files.createTempDirectory("sms").toFile();
    File data = new File(root, "data"), tones = new File(root, "tones");
    new File(data, "documents").mkdirs();
    tones.mkdirs();
    W3ServerTest.write(new File(tones, "bells.nfo"), "bells\n");
    W3ServerTest.write(new File(tones, "bells.ota"), "\u0002\u004a\u003a\u0051\u00a5");
    W3ServerTest.write(new File(data, "mime_types"), "\"text/html\"=html\n\"application/octet-stream\"=*\n");
    W3ServerTest.write(new File(data, "servlets"), "sms FI.zentebex.server.SMServlet\n\tmsisdn=\"5550100\"\n\tdatagramType=\"cimd\"\n" +
      "tones FI.zentebex.server.RingingTones\n\tmsisdn=\"5550100\"\n\tdirectory=\"" + tones.getPath() + "\"\n");
    ServerSocket free = new ServerSocket(0);
    port = free.getLocalPort();
    free.close();
    W3ServerTest.write(new File(root, "options"), "port=" + port + "\ndataDirectory=" + data.getPath() + "\n");
    server = new W3Server(new String[] {"hostName=" + InetAddress.getLoopbackAddress().getHostAddress()}, new File(root, "options").getPath());
  }

  @AfterClass
  public static void end() throws Exception {
    W3Server.shutdown();
    server.join(10000);
    centre.stop();
  }

  static Map<String, String> request(String request) throws Exception {
    Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
    OutputStream out = socket.getOutputStream();
    out.write(request.getBytes("8859_1"));
    out.flush();
    Map<String, String> response = W3ServerTest.response(socket.getInputStream());
    socket.close();
    return response;
  }

  @Test(timeout = 30000)
  public void formTextAndRingingToneReachTheCentre() throws Exception {
    char[] text = new char[200];
    Arrays.fill(text, 'x');
    String body = "number=5550199&text=" + new String(text) + "&send=Send";
    assertTrue(request("POST /sms HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " +
      body.length() + "\r\n\r\n" + body).get("").startsWith("HTTP/1.1 200"));
    assertTrue(request("GET /tones?name=bells&number=5550198&go= HTTP/1.0\r\n\r\n").get("").startsWith("HTTP/1.1 200"));
    Vector<String> messages = centre.messages(3);
    assertEquals(3, messages.size());
    String head = "To: 5550199\nFrom: 5550100\nPort: 10\nTransport: cimd\n\n";
    assertEquals(head + "><000-002-001\n" + new String(text, 0, 146), messages.get(0));
    assertEquals(head + "><000-002-002\n" + new String(text, 146, 54), messages.get(1));
    assertEquals("To: 5550198\nFrom: 5550100\nPort: 5505\nTransport: nbs\n\n\u0002\u004a\u003a\u0051\u00a5", messages.get(2));
  }
}
