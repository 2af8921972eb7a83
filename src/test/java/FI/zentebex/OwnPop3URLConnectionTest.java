package FI.zentebex;

import java.net.URLConnection;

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
 * pop3: and pop3s: against GreenMail on the standard ports (a move sends the message on through
 * mailto:, and its URLs carry no port): list, read, delete, move into a folder.
 */
public class OwnPop3URLConnectionTest {

    static GreenMail greenMail;

    @BeforeClass
    public static void start() throws Exception {
        greenMail = MailTests.start(new ServerSetup(25, "127.0.0.1", "smtp"), new ServerSetup(110, "127.0.0.1", "pop3"),
                                    new ServerSetup(995, "127.0.0.1", "pop3s"));
        OwnSmtpURLConnection.smtpServerHost = "127.0.0.1";
    }

    @AfterClass
    public static void stop() {
        MailTests.stop(greenMail);
    }

    @Before
    public void deliver() throws Exception {
        MailTests.deliver(greenMail);
    }

    static String list(String scheme, String category) throws Exception {
        return MailTests.list(scheme + "://127.0.0.1/?", category);
    }

    @Test
    public void listAndReadMultipart() throws Exception {
        String html = list("pop3", null);
        assertTrue(html, html.contains(MailTests.SUBJECT));
        // the date of the header, which JavaMail ends with a comment
        assertTrue(html, html.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d</span>.*"));
        String link = MailTests.link(html, "With attachment");
        assertNotNull(html, link);
        URLConnection uc = MailTests.open("pop3://127.0.0.1/" + link.replace("&amp;", "&"), "user", "secret");
        String message = MailTests.read(uc.getInputStream());
        ((OwnURLConnection)uc).disconnect();
        assertTrue(message, message.contains("See the file"));
        String part = MailTests.link(message, "data.bin");
        assertNotNull(message, part);
        String spec = "pop3://127.0.0.1/" + link.substring(0, link.indexOf('?')) + part;
        String data = MailTests.read(MailTests.open(spec, "user", "secret").getInputStream());
        assertTrue(spec + ":" + data, data.endsWith("\u0001\u0002\u0003\u0004"));
    }

    @Test
    public void pop3sListsOverSsl() throws Exception {
        String html = list("pop3s", null);
        assertTrue(html, html.contains("With attachment"));
    }

    @Test
    public void javaMailListsWithTimeout() throws Exception {
        OwnPop3URLConnection.useClient = true;
        try {
            URLConnection uc = MailTests.open("pop3://127.0.0.1/?", "user", "secret");
            ((OwnURLConnection)uc).timeout = 10000;
            String html = MailTests.read(uc.getInputStream());
            assertTrue(html, html.contains("With attachment") && html.contains(MailTests.SUBJECT));
        } finally {
            OwnPop3URLConnection.useClient = false;
        }
    }

    @Test
    public void javaMailReads() throws Exception {
        OwnPop3URLConnection.useClient = true;
        try {
            String link = MailTests.link(list("pop3", null), "With attachment");
            URLConnection uc = MailTests.open("pop3://127.0.0.1/" + link.replace("&amp;", "&"), "user", "secret");
            String message = MailTests.read(uc.getInputStream());
            ((OwnURLConnection)uc).disconnect();
            assertTrue(message, message.contains("See the file"));
            // a message without a Message-ID goes by its unique id
            MimeMessage m = MailTests.plain("user@example.org");
            m.setSubject("Without id");
            m.saveChanges();
            m.removeHeader("Message-ID");
            greenMail.getUserManager().getUser("user").deliver(m);
            link = MailTests.link(list("pop3", null), "Without id");
            message = MailTests.read(MailTests.open("pop3://127.0.0.1/" + link.replace("&amp;", "&"), "user", "secret").getInputStream());
            assertTrue(message, message.contains("Plain text body"));
        } finally {
            OwnPop3URLConnection.useClient = false;
        }
    }

    @Test
    public void javaMailClosesAfterItsCopy() throws Exception {
        OwnPop3Client client = new OwnPop3Client("127.0.0.1", 110, "user", "secret");
        ((OwnPop3Client)client.clone()).closeServer();
        client.closeServer();
    }

    @Test
    public void deleteOne() throws Exception {
        MailTests.delete("pop3://127.0.0.1/" + MailTests.link(list("pop3", null), "With attachment").replace("&amp;", "&"));
        assertEquals(1, greenMail.getReceivedMessagesForDomain("example.org").length);
    }

    @Test
    public void moveIntoFolder() throws Exception {
        assertEquals(204, MailTests.move("pop3://127.0.0.1/move", list("pop3", null), "With attachment", "Work"));
        MimeMessage[] messages = greenMail.getReceivedMessagesForDomain("example.org");
        assertEquals(2, messages.length);
        assertEquals("Work", messages[1].getHeader("X-Category")[0]);
        String html = list("pop3", "Work");
        assertTrue(html, html.contains("With attachment"));
        assertTrue(html, !html.contains(MailTests.SUBJECT));
    }

    @Test
    public void wrongPasswordIsUnauthorized() throws Exception {
        URLConnection uc = MailTests.open("pop3://127.0.0.1/", "user", "wrong");
        uc.getInputStream();
        assertEquals(401, ((OwnURLConnection)uc).getResponseCode());
    }

}
