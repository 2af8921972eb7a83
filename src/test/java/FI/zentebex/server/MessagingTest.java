package FI.zentebex.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import FI.zentebex.MailTests;
import FI.zentebex.OwnNntpURLConnection;
import FI.zentebex.OwnSmtpURLConnection;
import FI.zentebex.OwnURLConnection;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * MailServlet and NewsServlet on a running server, against GreenMail and the NNTP stand-in:
 * the list, a message, and a new one sent through the form.
 */
public class MessagingTest {

    static W3Server server;
    static int port;
    static GreenMail greenMail;
    static Process news;
    static String credentials = "Authorization: " + OwnURLConnection.basicCredentials("user", "secret") + "\r\n";

    @BeforeClass
    public static void start() throws Exception {
        MailTests.cacheRoots();
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(25, "127.0.0.1", "smtp"), new ServerSetup(3110, "127.0.0.1", "pop3")});
        greenMail.start();
        GreenMailUser user = greenMail.setUser("user@example.org", "user", "secret");
        user.deliver(MailTests.multipart("user@example.org"));
        OwnSmtpURLConnection.smtpServerHost = "127.0.0.1";
        news = new ProcessBuilder("python3", "stubs/nntpd.py", "119", "test.group").redirectErrorStream(true).start();
        assertEquals("ready", new BufferedReader(new InputStreamReader(news.getInputStream())).readLine());
        OwnNntpURLConnection.nntpServerHost = "127.0.0.1";
        server = W3ServerTest.start(W3ServerTest.dataDirectory(
            "servlets", "mailto FI.zentebex.server.MailServlet\nnews FI.zentebex.server.NewsServlet\n"), "");
        port = server.port;
    }

    @AfterClass
    public static void end() throws Exception {
        W3Server.shutdown();
        server.join(10000);
        greenMail.stop();
        news.destroy();
    }

    static Map<String, String> request(String request) throws Exception {
        return W3ServerTest.request(port, request);
    }

    static Map<String, String> get(String uri) throws Exception {
        return request("GET " + uri + " HTTP/1.0\r\n" + credentials + "\r\n");
    }

    static Map<String, String> post(String uri, String form) throws Exception {
        return request("POST " + uri + " HTTP/1.0\r\n" + credentials + "Content-Type: application/x-www-form-urlencoded\r\n"
                                     + "Content-Length: " + form.length() + "\r\n\r\n" + form);
    }

    @Test
    public void mailListReadAndSend() throws Exception {
        assertTrue(get("/mailto?host=127.0.0.1:3110").get("body").contains("<frame name=list src=\"/mailto/list/?host=127.0.0.1:3110\">"));
        String list = get("/mailto/list/?host=127.0.0.1:3110").get("body");
        String link = MailTests.link(list, "With attachment");
        assertNotNull(list, link);
        assertTrue(link, link.startsWith("/mailto/list/"));
        String message = get(link.replace(" ", "%20")).get("body");
        assertTrue(message, message.contains("See the file"));
        Map<String, String> form = get("/mailto?to=bob%40example.org");
        assertTrue(form.get("body"), form.get("body").contains("value=\"bob@example.org\""));
        Map<String, String> sent = post("/mailto", "to=bob%40example.org&from=user%40example.org&subject=" + URLEncoder.encode(MailTests.SUBJECT, "UTF-8")
                                        + "&body=Hello+Bob");
        assertEquals(sent.get("body"), "HTTP/1.1 200 OK", sent.get(""));
        MimeMessage[] messages = greenMail.getReceivedMessagesForDomain("example.org");
        assertEquals(MailTests.SUBJECT, messages[messages.length - 1].getSubject());
    }

    /** The link of a message's part keeps the POP3 host of the page. */
    @Test
    public void mailPartIsFetchedThroughItsLink() throws Exception {
        String link = MailTests.link(get("/mailto/list/?host=127.0.0.1:3110").get("body"), "With attachment");
        String message = get(link.replace(" ", "%20")).get("body");
        String part = MailTests.link(message, "data.bin");
        assertNotNull(message, part);
        assertEquals("\u0001\u0002\u0003\u0004", get(part.replace("&amp;", "&")).get("body"));
        // and in the contents of all messages, linked from the list
        part = MailTests.link(get("/mailto/list/?host=127.0.0.1:3110&contents=").get("body"), "data.bin");
        assertEquals("\u0001\u0002\u0003\u0004", get("/mailto/list/" + part.replace("&amp;", "&")).get("body"));
    }

    /** A sender whose address has a quoted local part is linked whole. */
    @Test
    public void quotedSenderIsLinkedWhole() throws Exception {
        MimeMessage m = MailTests.plain("user@example.org");
        m.setFrom(new InternetAddress("\"john doe\"@example.org"));
        greenMail.getUserManager().getUser("user").deliver(m);
        String list = get("/mailto/list/?host=127.0.0.1:3110").get("body");
        assertTrue(list, list.contains("<a href=\"mailto:&quot;john doe&quot;@example.org\">"));
    }

    /** The links of the list that repeat its query keep a quote of it in their value. */
    @Test
    public void quoteOfTheQueryStaysInTheLinks() throws Exception {
        String list = get("/mailto/list/?host=127.0.0.1:3110&note=\"a\"").get("body");
        assertTrue(list, list.contains("note=&quot;a&quot;&contents=\""));
    }

    /** A message sent by the web mail has no Message-ID: it is listed, read, and deleted through the list's form. */
    @Test
    public void mailWithoutMessageIdIsReadAndDeletedThroughTheForm() throws Exception {
        greenMail.setUser("dave@example.org", "dave", "secret");
        String head = " HTTP/1.0\r\nAuthorization: " + OwnURLConnection.basicCredentials("dave", "secret") + "\r\n";
        String form = "to=dave%40example.org&subject=Unnumbered&body=Hello+Dave";
        String post = head + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: ";
        request("POST /mailto" + post + form.length() + "\r\n\r\n" + form);
        assertNull(greenMail.getReceivedMessagesForDomain("dave@example.org")[0].getMessageID());
        String list = request("GET /mailto/list/?host=127.0.0.1:3110" + head + "\r\n").get("body");
        String link = MailTests.link(list, "Unnumbered");
        assertNotNull(list, link);
        String message = request("GET " + link + head + "\r\n").get("body");
        assertTrue(message, message.contains("Hello Dave"));
        String action = list.replaceFirst("(?s).*<form action=\"([^\"]*)\".*", "$1");
        form = "from=&category=destruction&" + URLEncoder.encode(list.replaceFirst("(?s).*<input name=\"([^\"]*)\" type=checkbox.*", "$1"), "UTF-8") + "=";
        request("POST " + action + post + form.length() + "\r\n\r\n" + form);
        assertEquals(0, greenMail.getReceivedMessagesForDomain("dave@example.org").length);
    }

    /** A message put in the store is listed; read with delete= through the proxy, or deleted through the list's form, it is gone. */
    @Test
    public void putStoresInMsg() throws Exception {
        Map<String, String> stored = request("PUT /mailto/bob HTTP/1.0\r\nAuthorization: " + OwnURLConnection.basicCredentials("alice", "")
                                             + "\r\nSubject: Stored\r\nContent-Length: 5\r\n\r\nHello");
        assertEquals("HTTP/1.1 204 No Content", stored.get(""));
        String list = MailTests.read(MailTests.open("msg://localhost/", "bob", "").getInputStream());
        assertTrue(list, list.contains("Stored"));
        String bob = " HTTP/1.0\r\nAuthorization: " + OwnURLConnection.basicCredentials("bob", "") + "\r\n";
        request("GET msg://localhost/" + MailTests.link(list, "Stored") + "&delete=" + bob + "\r\n");
        Map<String, String> next = request("GET msg://localhost/" + bob + "\r\n");
        assertTrue(next.get("body"), next.get("").equals("HTTP/1.1 200 OK") && !next.get("body").contains("Stored"));
        request("PUT /mailto/bob HTTP/1.0\r\nAuthorization: " + OwnURLConnection.basicCredentials("alice", "")
                + "\r\nSubject: Destroyed\r\nContent-Length: 5\r\n\r\nHello");
        list = request("GET msg://localhost/" + bob + "\r\n").get("body");
        String form = "from=&category=destruction&" + list.replaceFirst("(?s).*<input name=\"([^\"]*)\" type=checkbox.*", "$1") + "=";
        request("POST msg://localhost/move?host=localhost" + bob + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                + form.length() + "\r\n\r\n" + form);
        next = request("GET msg://localhost/" + bob + "\r\n");
        assertTrue(next.get("body"), next.get("").equals("HTTP/1.1 200 OK") && !next.get("body").contains("Destroyed"));
    }

    @Test
    public void newsPostListAndRead() throws Exception {
        Map<String, String> sent = post("/news", "to=test.group&from=user%40example.org&subject=First&body=Hello+group");
        assertEquals(sent.get("body"), "HTTP/1.1 200 OK", sent.get(""));
        assertTrue(get("/news/list/?host=127.0.0.1").get("body").contains("test.group"));
        String list = get("/news/list/?host=127.0.0.1&group=test.group").get("body");
        String link = MailTests.link(list, "First");
        assertNotNull(list, link);
        assertTrue(link, link.startsWith("/news/list/test.group/1/"));
        String article = get(link).get("body");
        assertTrue(article, article.contains("Hello group"));
    }

}
