package FI.zentebex;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** An sms: URL's output stream sends a text to two numbers through the stand-in SMS centre. */
public class OwnSmsURLConnectionTest {

  @Test(timeout = 20000)
  public void textGoesToTwoNumbersSplitPast160() throws Exception {
    SmsCentre centre = new SmsCentre();
    try {
      URL url = new URL(null, "sms:5550101,5550102/ascii/cimd/plain/5550100", new FI.zentebex.protocol.sms.Handler());
      URLConnection connection = url.openConnection();
      connection.setDoOutput(true);
      char[] text = new char[200];
      Arrays.fill(text, 'a');
      text[199] = 'z';
      OutputStream out = connection.getOutputStream();
      out.write(new String(text).getBytes());
      out.close();
      connection.getInputStream();
      assertEquals("HTTP/1.1 204", connection.getHeaderField(0));
      Vector<String> messages = centre.messages(4);
      assertEquals(4, messages.size());
      for (int i = 0; i < 4; i++) {
        String head = "To: " + (i < 2 ? "5550101" : "5550102") + "\nFrom: 5550100\nPort: 10\nTransport: cimd\n\n";
        assertEquals(head + (i % 2 == 0 ? "><000-002-001\n" + new String(text, 0, 146)
                                        : "><000-002-002\n" + new String(text, 146, 54)), messages.get(i));
      }
    } finally {
      centre.stop();
    }
  }
}
