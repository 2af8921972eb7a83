package FI.zentebex.cellular;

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
    write(new File(documents, "form.html"), "<html><body><form action=\"/echo\" method=\"post\"><input name=\"word\"></form></body></html>\n");
    new File(documents, "private").mkdir();
    write(new File(documents, "private/page.html"), "<html><body><p>A private page</p></body></html>\n");
    write(new File(data, "domains"), "users=/private/*\n");
    write(new File(data, "users"), "alice:alice:users:secret\n");
    write(new File(data, "mime_types"), "\"text/html .text/x-ttml:ttml\"=html\n\"application/octet-stream\"=*\n");
    write(new File(data, "servlets"), "sms FI.zentebex.cellular.CellularEngine\n\tdatagramType=\"cimd\"\n\tbindAddress=\"5550100\"\n" +
      "ttml FI.zentebex.cellular.Html2Ttml\necho FI.zentebex.server.ServletsTest$Echo\n");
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
  public void loginByUserAndPasswordBeforeTheUrl() throws Exception {
    String page = reply("$alice:secret/private/page.html");
    assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n") && page.endsWith("\r\n\r\nA private page"));
  }
}
