package FI.zentebex.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import FI.zentebex.SmsCentre;
import FI.zentebex.server.W3Server;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The running server with the gateway on the CIMD transport: a phone browses by text messages. */
public class CellularSmsTest {
  static InMemoryDirectoryServer directory;
  static W3Server server;
  static SmsCentre centre;

  static void write(File file, String text) throws Exception {
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("8859_1"));
    out.close();
  }

  @BeforeClass
  public static void start() throws Exception {
    centre = new SmsCentre();
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=w3server");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    directory = new InMemoryDirectoryServer(config);
    directory.importFromLDIF(true, "settings/data/base.ldif");
    directory.startListening();
    File root = Files.createTempDirectory("cellular").toFile();
    File data = new File(root, "data");
    File documents = new File(data, "documents");
    documents.mkdirs();
    write(new File(documents, "page.html"), "<html><body><p>Hello, <a href=\"/next.html\">next</a></p></body></html>\n");
    write(new File(documents, "next.html"), "<html><body><p>The next page</p></body></html>\n");
    write(new File(data, "mime_types"), "\"text/html .text/x-ttml:ttml\"=html\n\"application/octet-stream\"=*\n");
    write(new File(data, "servlets"), "sms FI.zentebex.cellular.CellularEngine\n\tdatagramType=\"cimd\"\n\tbindAddress=\"5550100\"\n" +
      "ttml FI.zentebex.cellular.Html2Ttml\n");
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
    centre.stop();
  }

  /** The text of a reply in messages first.., without the centre's and the fragments' header lines. */
  static String text(Vector<String> messages, int first, int count) {
    StringBuffer text = new StringBuffer();
    for (int i = first; i < first + count; i++) {
      String message = messages.get(i);
      int body = message.indexOf("\n\n><") + 2;
      text.append(message.substring(message.indexOf('\n', body) + 1));
    }
    return text.toString();
  }

  @Test(timeout = 30000)
  public void pageAndItsLinkByTextMessages() throws Exception {
    centre.send("5550199", "5550100", 5580, "page.html");
    Vector<String> messages = centre.messages(2);
    String ttml = text(messages, 0, 2);
    assertTrue(ttml, ttml.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/x-ttml\r\n"));
    assertTrue(ttml, ttml.endsWith("\r\n\r\nHello, next*1\n.<\n<>*" + ttml.substring(ttml.indexOf("<>*") + 3, ttml.lastIndexOf('-')) + "-1\n"));
    // the reply without the star chooses the link, which the link store keeps by its number
    centre.send("5550199", "5550100", 5580, ttml.substring(ttml.indexOf("<>*")).replace("*", ""));
    messages = centre.messages(4);
    assertTrue(text(messages, 2, 2), text(messages, 2, 2).endsWith("\r\n\r\nThe next page"));
  }
}
