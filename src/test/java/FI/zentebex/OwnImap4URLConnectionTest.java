/*
 * Runs imap4: and imap4s: URL connections against a GreenMail server on loopback, with IMAP on
 * port 3143 and IMAPS on 3993. The server starts once per class, and messages are delivered before
 * every test. Each test lists the inbox as HTML, takes a message link out of the page with
 * MailTests.link and opens that link under the base URL with the credentials user/secret.
 * Deletions and moves are checked through a separate JavaMail session in count, not through the
 * connection under test.
 */
package FI.zentebex;

import java.net.URLConnection;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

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

    /**
     * Shared by all tests; set in start and stopped in stop.
     */
    static GreenMail greenMail;

    @BeforeClass
    public static void start() throws Exception {
        greenMail = MailTests.start(new ServerSetup(3143, "127.0.0.1", "imap"), new ServerSetup(3993, "127.0.0.1", "imaps"));
    }

    @AfterClass
    public static void stop() {
        MailTests.stop(greenMail);
    }

    @Before
    public void deliver() throws Exception {
        MailTests.deliver(greenMail);
    }

    /**
     * Opens its own JavaMail IMAP store on port 3143 and closes it after counting. A deletion or
     * move is therefore seen as the server holds it, not as the URL connection reports it.
     */
    static int count(String folder) throws Exception {
        Store store = Session.getInstance(System.getProperties()).getStore("imap");
        store.connect("127.0.0.1", 3143, "user", "secret");
        Folder f = store.getFolder(folder);
        // Gives -1 for a folder that does not exist, so a missing folder is told apart from an
        // empty one (0).
        int n = f.exists() ? f.getMessageCount() : -1;
        store.close();
        return n;
    }

    @Test
    public void listAndReadMultipart() throws Exception {
        String html = MailTests.list("imap4://127.0.0.1:3143/", null);
        assertTrue(html, html.contains(MailTests.SUBJECT));
        // The link is relative to the server root; it is appended to the base URL on the next
        // lines.
        String link = MailTests.link(html, "With attachment");
        assertNotNull(html, link);
        String message = MailTests.read(MailTests.open("imap4://127.0.0.1:3143/" + link, "user", "secret").getInputStream());
        assertTrue(message, message.contains("See the file"));
        // The attachment shows up by its file name, while its encoded content is not written into
        // the page.
        assertTrue(message, message.contains("data.bin") && !message.contains("AQIDBA=="));
    }

    /** A message without Message-ID goes by its UID: it is listed and read like the others. */
    @Test
    public void messageWithoutMessageIdIsListedAndRead() throws Exception {
        MimeMessage m = MailTests.plain("user@example.org");
        m.setSubject("Unnumbered");
        m.removeHeader("Message-ID");
        greenMail.getUserManager().getUser("user").deliver(m);
        String html = MailTests.list("imap4://127.0.0.1:3143/", null);
        String link = MailTests.link(html, "Unnumbered");
        assertNotNull(html, link);
        assertTrue(MailTests.read(MailTests.open("imap4://127.0.0.1:3143/" + link, "user", "secret").getInputStream()).contains("Plain text body"));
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
        MailTests.delete("imap4://127.0.0.1:3143/" + MailTests.link(MailTests.list("imap4://127.0.0.1:3143/", null), "With attachment"));
        // After one deletion the inbox holds one message, counted by the separate JavaMail
        // session.
        assertEquals(1, count("INBOX"));
    }

    @Test
    public void moveIntoFolder() throws Exception {
        String html = MailTests.list("imap4://127.0.0.1:3143/", null);
        // The move goes to the /move path with the listing, the subject to pick and the target
        // folder; 204 means it succeeded with no body.
        assertEquals(204, MailTests.move("imap4://127.0.0.1:3143/move", html, "With attachment", "Work"));
        assertEquals(1, count("INBOX"));
        // Listing with the category "Work" shows the moved message, so the message now lives in
        // that folder.
        assertTrue(MailTests.list("imap4://127.0.0.1:3143/", "Work").contains("With attachment"));
    }

    @Test
    public void wrongPasswordIsUnauthorized() throws Exception {
        URLConnection uc = MailTests.open("imap4://127.0.0.1:3143/", "user", "wrong");
        // A refused login does not throw from getInputStream; the failure is kept as the response
        // code.
        uc.getInputStream();
        assertEquals(401, ((OwnURLConnection)uc).getResponseCode());
    }

}
