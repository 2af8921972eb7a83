package FI.zentebex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.mail.internet.MimeMessage;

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

    @Test
    public void noUserIsUnauthorized() throws Exception {
        URLConnection uc = MailTests.url("msg://127.0.0.1/").openConnection();
        uc.getInputStream();
        assertEquals(401, ((OwnURLConnection)uc).getResponseCode());
    }

}
