package FI.zentebex.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.server.W3Server;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The running server with the gateway loaded as a servlet, asked by a phone over WSP and SMS. */
public class CellularEngineTest {
  static InMemoryDirectoryServer directory;
  static W3Server server;

  static void write(File file, String text) throws Exception {
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("8859_1"));
    out.close();
  }

  @BeforeClass
  public static void start() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=w3server");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    directory = new InMemoryDirectoryServer(config);
    directory.importFromLDIF(true, "settings/data/base.ldif");
    directory.startListening();
    File root = Files.createTempDirectory("cellular").toFile();
    File data = new File(root, "data");
    File documents = new File(data, "documents");
    documents.mkdirs();
    write(new File(documents, "page.html"), "<html><body><p>Hello, <a href=\"/next.html\">phone</a></p></body></html>\n");
    write(new File(data, "mime_types"), "\"text/html .text/vnd.wap.wml:wml\"=html\n\"application/octet-stream\"=*\n");
    write(new File(data, "servlets"), "wap FI.zentebex.cellular.CellularEngine\n\tdatagramType=\"udp\"\n" +
      "wml FI.zentebex.cellular.Html2Wml\n");
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    write(new File(root, "options"), "port=" + port + "\ndataDirectory=" + data.getPath() + "\nlogLevel=2\n" +
      "ldapURL=ldap://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + directory.getListenPort() + "/o=w3server\n");
    server = new W3Server(new String[] {"hostName=" + InetAddress.getLoopbackAddress().getHostAddress()}, new File(root, "options").getPath());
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
}
