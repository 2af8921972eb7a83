package FI.zentebex;

import FI.zentebex.server.W3ServerTest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * msg: in the local store of jar archives: a message sent to a user of this host is listed, read,
 * and its attachment fetched with the header kept in the archive.
 */
public class OwnMsgURLConnectionTest {

    @BeforeClass
    public static void send() throws Exception {
        MailTests.cacheRoots();
        URLConnection uc = MailTests.open("msg://127.0.0.1/bob@127.0.0.1/With attachment/alice@127.0.0.1", "alice", "");
        uc.connect();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        MimeMessage m = MailTests.multipart("bob@127.0.0.1");
        m.writeTo(body);
        String text = body.toString("ISO-8859-1");
        uc.setRequestProperty("MIME-Version", "1.0");
        uc.setRequestProperty("Content-Type", m.getContentType().replaceAll("\\s+", " "));
        uc.setDoOutput(true);
        OutputStream out = uc.getOutputStream();
        out.write(text.substring(text.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1"));
        out.close();
        assertEquals(204, ((OwnURLConnection)uc).getResponseCode());
    }

    @Test
    public void listReadAndFetchPart() throws Exception {
        String html = MailTests.read(MailTests.open("msg://127.0.0.1/", "bob", "").getInputStream());
        String link = MailTests.link(html, "With attachment");
        assertNotNull(html, link);
        String message = MailTests.read(MailTests.open("msg://127.0.0.1/" + link, "bob", "").getInputStream());
        assertTrue(message, message.contains("See the file"));
        // the header of the stored message, without the sender's credentials
        String header = MailTests.read(MailTests.open("msg://127.0.0.1/" + link + "&header=", "bob", "").getInputStream());
        assertTrue(header, header.contains("<b>Subject:</b> With attachment") && !header.contains("Authorization"));
        String contents = MailTests.read(MailTests.open("msg://127.0.0.1/?contents=", "bob", "").getInputStream());
        assertTrue(contents, contents.contains("See the file"));
        String part = MailTests.link(message, "application/octet-stream");
        assertNotNull(message, part);
        String data = MailTests.read(MailTests.open("msg://127.0.0.1/" + link.substring(0, link.indexOf("/?") + 1) + part, "bob", "")
                                     .getInputStream());
        assertTrue(data, data.contains("filename=data.bin"));
        assertTrue(data, data.endsWith("\r\n\r\n\u0001\u0002\u0003\u0004"));
    }

    @Test
    public void deliveryFetchesTheArchiveFromTheSendingHost() throws Exception {
        URLConnection uc = MailTests.url("msg://localhost/carol").openConnection();
        uc.setRequestProperty("X-Msg-Jar", new File(OwnMsgURLConnection.cacheRoot, "bob").list()[0]);
        uc.setRequestProperty("X-Msg-Host", "localhost");
        uc.getInputStream();
        assertEquals(204, ((OwnURLConnection)uc).getResponseCode());
        String html = MailTests.read(MailTests.open("msg://127.0.0.1/", "carol", "").getInputStream());
        String link = MailTests.link(html, "With attachment");
        assertNotNull(html, link);
        assertTrue(MailTests.read(MailTests.open("msg://127.0.0.1/" + link, "carol", "").getInputStream()).contains("See the file"));
    }

    /** The names of the other recipients are text of the list. */
    @Test
    public void otherRecipientsAreTextOfTheList() throws Exception {
        URLConnection uc = MailTests.open("msg://127.0.0.1/erin@127.0.0.1/Duo/alice@127.0.0.1", "alice", "");
        uc.setRequestProperty("To", "\"Tom & Jerry\" <erin@127.0.0.1>");
        uc.setRequestProperty("Content-Type", "text/plain");
        uc.setDoOutput(true);
        uc.getOutputStream().close();
        assertEquals(204, ((OwnURLConnection)uc).getResponseCode());
        String html = MailTests.read(MailTests.open("msg://127.0.0.1/", "erin", "").getInputStream());
        assertTrue(html, html.contains("Tom &amp; Jerry<br>"));
    }

    /** A cleaning keeps an archive just written, whose references are not counted yet. */
    @Test
    public void cleaningKeepsAFreshArchive() throws Exception {
        OwnFile root = new OwnFile(OwnMsgURLConnection.cacheRoot), fresh = new OwnFile(root, "fresh");
        new FileOutputStream(fresh).close();
        new MsgCacheCleaning(null, root, System.currentTimeMillis() - OwnMsgURLConnection.cacheCleaningInterval).cleanCache(root);
        assertTrue(fresh.exists());
    }

    @Test
    public void emptyStoreListsNoMessages() throws Exception {
        String html = MailTests.read(MailTests.open("msg://127.0.0.1/", "nobody", "").getInputStream());
        assertTrue(html, html.endsWith("0 messages</body></html>"));
    }

    @Test
    public void noUserIsUnauthorized() throws Exception {
        URLConnection uc = MailTests.url("msg://127.0.0.1/").openConnection();
        uc.getInputStream();
        assertEquals(401, ((OwnURLConnection)uc).getResponseCode());
    }

    /** The other server of the remote tests, and this host's store */
    Process server;
    String root = OwnMsgURLConnection.cacheRoot;

    /**
     * Starts the other server, in its own process, as the msg: proxy. There the host 127.0.0.2
     * is this machine, here it is not.
     */
    void remote() throws Exception {
        File hosts = File.createTempFile("hosts", "");
        W3ServerTest.write(hosts, "127.0.0.2 " + InetAddress.getLocalHost().getHostName() + "\n127.0.0.1 localhost\n");
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hosts));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), OwnMsgURLConnectionTest.class.getName()));
        server = new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
        OwnMsgURLConnection.proxyPort = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        OwnMsgURLConnection.proxyHost = "127.0.0.1";
        OwnMsgURLConnection.useProxy = true;
    }

    @After
    public void stop() {
        OwnMsgURLConnection.useProxy = false;
        OwnMsgURLConnection.cacheRoot = root;
        if (server != null)
            server.destroy();
    }

    /** A remote host's store, read over HTTP: the other server holds bob's message. */
    @Test
    public void remoteStoreIsReadThroughTheProxy() throws Exception {
        remote();
        // this host's store stays here, and takes a message
        send();
        assertNotNull(MailTests.link(MailTests.read(MailTests.open("msg://127.0.0.1/", "bob", "").getInputStream()), "With attachment"));
        OwnMsgURLConnection.cacheRoot = root + "../none/"; // not read here
        String html = MailTests.read(MailTests.open("msg://127.0.0.2/", "bob", "").getInputStream());
        String link = MailTests.link(html, "With attachment");
        assertNotNull(html, link);
        assertTrue(MailTests.read(MailTests.open("msg://127.0.0.2/" + link, "bob", "").getInputStream()).contains("See the file"));
    }

    /** A message sent to a user of the remote host goes over HTTP into the store there. */
    @Test
    public void remoteStoreTakesAMessageOverHttp() throws Exception {
        remote();
        OwnMsgURLConnection.cacheRoot = root + "../none/"; // not written here
        URLConnection uc = MailTests.open("msg://127.0.0.2/dave@127.0.0.2/Remote/alice@127.0.0.2", "alice", "");
        byte[] body = "Stored over HTTP\r\n".getBytes("ISO-8859-1");
        uc.setRequestProperty("Content-Type", "text/plain");
        uc.setDoOutput(true);
        OutputStream out = uc.getOutputStream();
        out.write(body);
        out.close();
        assertEquals(204, ((OwnURLConnection)uc).getResponseCode());
        assertTrue(!new File(root, "../none").exists());
        String html = MailTests.read(MailTests.open("msg://127.0.0.2/", "dave", "").getInputStream());
        String link = MailTests.link(html, "Remote");
        assertNotNull(html, link);
        assertTrue(MailTests.read(MailTests.open("msg://127.0.0.2/" + link, "dave", "").getInputStream()).contains("Stored over HTTP"));
    }

    /** The other server of the remote tests, with bob's message; prints its port. */
    public static void main(String[] args) throws Exception {
        send();
        File data = new File(Files.createTempDirectory("w3server").toFile(), "data");
        data.mkdirs();
        System.out.println(W3ServerTest.start(data, "logLevel=0\n").port);
    }

}
