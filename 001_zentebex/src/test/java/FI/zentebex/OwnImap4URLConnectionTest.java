package FI.zentebex;

import java.io.OutputStream;
import java.net.URLConnection;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * imap4: and imap4s: through JavaMail against GreenMail: list, read, delete, move into a folder.
 */
public class OwnImap4URLConnectionTest {

    static GreenMail greenMail;
    static GreenMailUser user;

    @BeforeClass
    public static void start() throws Exception {
        OwnSmtpURLConnectionTest.trustAll();
        MailTests.cacheRoots();
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(3143, "127.0.0.1", "imap"),
                                                     new ServerSetup(3993, "127.0.0.1", "imaps")});
        greenMail.start();
        user = greenMail.setUser("user@example.org", "user", "secret");
    }

    @AfterClass
    public static void stop() {
        greenMail.stop();
        OwnSmtpURLConnectionTest.untrust();
    }

    @Before
    public void deliver() throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
        user.deliver(MailTests.plain("user@example.org"));
        user.deliver(MailTests.multipart("user@example.org"));
    }

    static int count(String folder) throws Exception {
        Store store = Session.getInstance(System.getProperties()).getStore("imap");
        store.connect("127.0.0.1", 3143, "user", "secret");
        Folder f = store.getFolder(folder);
        int n = f.exists() ? f.getMessageCount() : -1;
        store.close();
        return n;
    }

    @Test
    public void listAndReadMultipart() throws Exception {
        String html = MailTests.list("imap4://127.0.0.1:3143/", null);
        assertTrue(html, html.contains(MailTests.SUBJECT));
        String link = MailTests.link(html, "With attachment");
        assertNotNull(html, link);
        String message = MailTests.read(MailTests.open("imap4://127.0.0.1:3143/" + link, "user", "secret").getInputStream());
        assertTrue(message, message.contains("See the file"));
        assertTrue(message, message.contains("data.bin") && !message.contains("AQIDBA=="));
    }

    @Test
    public void imap4sListsWithTimeout() throws Exception {
        URLConnection uc = MailTests.open("imap4s://127.0.0.1:3993/", "user", "secret");
        ((OwnURLConnection)uc).timeout = 10000;
        String html = MailTests.read(uc.getInputStream());
        assertTrue(html, html.contains("With attachment"));
    }

    @Test
    public void deleteOne() throws Exception {
        String link = MailTests.link(MailTests.list("imap4://127.0.0.1:3143/", null), "With attachment");
        OwnURLConnection uc = (OwnURLConnection)MailTests.open("imap4://127.0.0.1:3143/" + link + "&delete=", "user", "secret");
        uc.getInputStream();
        uc.complete();
        uc.disconnect();
        assertEquals(1, count("INBOX"));
    }

    @Test
    public void moveIntoFolder() throws Exception {
        String html = MailTests.list("imap4://127.0.0.1:3143/", null);
        String id = html.substring(html.indexOf("<input name=\"", html.indexOf("With attachment") - 400) + 13);
        id = id.substring(0, id.indexOf('"')).replace("&lt;", "<").replace("&gt;", ">");
        URLConnection uc = MailTests.open("imap4://127.0.0.1:3143/move", "user", "secret");
        uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        uc.setDoOutput(true);
        OutputStream out = uc.getOutputStream();
        out.write(("from=user%40example.org&category=Work&" + java.net.URLEncoder.encode(id, "UTF-8") + "=").getBytes());
        out.close();
        assertEquals(204, ((OwnURLConnection)uc).getResponseCode());
        ((OwnURLConnection)uc).disconnect();
        assertEquals(1, count("INBOX"));
        assertTrue(MailTests.list("imap4://127.0.0.1:3143/", "Work").contains("With attachment"));
    }

    @Test
    public void wrongPasswordIsUnauthorized() throws Exception {
        URLConnection uc = MailTests.open("imap4://127.0.0.1:3143/", "user", "wrong");
        uc.getInputStream();
        assertEquals(401, ((OwnURLConnection)uc).getResponseCode());
    }

}
