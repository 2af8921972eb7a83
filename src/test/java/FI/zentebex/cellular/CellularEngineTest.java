package FI.zentebex.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.server.LdapStoreTest;
import FI.zentebex.server.W3Server;
import FI.zentebex.server.W3ServerTest;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The running server with the gateway loaded as a servlet, asked by a phone over WSP and SMS. */
public class CellularEngineTest {
  static InMemoryDirectoryServer directory;
  static W3Server server;

  @BeforeClass
  public static void start() throws Exception {
    gateway("documents/page.html", "<html><body><p>Hello, <a href=\"/next.html\">phone</a></p></body></html>\n",
      "mime_types", "\"text/html .text/vnd.wap.wml:wml\"=html\n\"application/octet-stream\"=*\n",
      "servlets", "wap FI.zentebex.cellular.CellularEngine\n\tdatagramType=\"udp\"\n" +
      "wml FI.zentebex.cellular.Html2Wml\n");
  }

  /** Starts the server from the given data files (name, text ...), its link store in a directory of its own. */
  static void gateway(String... files) throws Exception {
    gateway(W3ServerTest.dataDirectory(files));
  }

  static void gateway(File data) throws Exception {
    directory = LdapStoreTest.directory();
    server = W3ServerTest.start(data, "logLevel=2\n" + LdapStoreTest.ldapURL(directory));
  }

  @AfterClass
  public static void end() throws Exception {
    W3Server.shutdown();
    server.join(10000);
    directory.shutDown(true);
  }

  @Test(timeout = 30000)
  public void wspGetOfAPageIsAnsweredWithWml() throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    DatagramSocket phone = new DatagramSocket(0, loopback);
    byte[] uri = "/page.html".getBytes();
    ByteArrayOutputStream get = new ByteArrayOutputStream();
    get.write(9);
    get.write(0x40);
    get.write(uri.length);
    get.write(uri);
    HeaderList accept = new HeaderList();
    accept.append(new Header("Accept", "text/vnd.wap.wml"));
    HeaderEncoding.encode(accept, get);
    phone.send(new DatagramPacket(get.toByteArray(), get.size(), loopback, 9200));
    DatagramPacket reply = new DatagramPacket(new byte[4000], 4000);
    phone.receive(reply);
    ByteArrayInputStream in = new ByteArrayInputStream(reply.getData(), 0, reply.getLength());
    assertEquals(9, in.read());
    assertEquals(0x04, in.read());
    assertEquals(0x20, in.read());
    byte[] headers = new byte[(int)HeaderEncoding.decodeUIntVar(in)];
    in.read(headers);
    HeaderList replyHeaders = HeaderEncoding.decode(new ByteArrayInputStream(headers), 0, true);
    assertEquals("text/vnd.wap.wml", replyHeaders.getHeaderValue("content-type"));
    String deck = new String(reply.getData(), reply.getLength() - in.available(), in.available(), "8859_1");
    assertTrue(deck, deck.indexOf("<wml>") != -1 && deck.indexOf("Hello, ") != -1 && deck.indexOf("phone</a>") != -1);
    phone.close();
  }

  @Test(timeout = 30000)
  public void wspPostIsAnsweredNotImplementedOnce() throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    DatagramSocket phone = new DatagramSocket(0, loopback);
    byte[] post = {7, 0x60, 1, 1, '/', (byte)0x92, 'a', '=', '1'};
    phone.send(new DatagramPacket(post, post.length, loopback, 9200));
    DatagramPacket reply = new DatagramPacket(new byte[4000], 4000);
    phone.receive(reply);
    // TID, Reply, 501; the rest of the Post is not taken for further requests
    String text = new String(reply.getData(), 0, reply.getLength(), "8859_1");
    assertEquals("\u0007\u0004\u0061", text.substring(0, 3));
    assertEquals(text, text.indexOf("</html>"), text.lastIndexOf("</html>"));
    phone.close();
  }
}
