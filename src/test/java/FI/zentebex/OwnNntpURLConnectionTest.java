/*
 * Posts to and reads from an NNTP server run as a Python process from stubs/nntpd.py on port 119,
 * with three groups. Setup waits for the server's "ready" line, points
 * OwnNntpURLConnection.nntpServerHost at loopback and posts two articles. The first is plain text
 * through an nntp: URL that carries the group, subject and sender in its path. The second is a
 * multipart article through news:test.group. The tests then list the groups, list a group's
 * headers and read articles, relying on those two posts.
 */
package FI.zentebex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * nntp: and news: against the NNTP stand-in of stubs/ on port 119 (news: URLs have no port):
 * post articles, list the groups, list a group's headers and read an article.
 */
public class OwnNntpURLConnectionTest {

    static Process server;

    @BeforeClass
    public static void start() throws Exception {
        MailTests.cacheRoots();
        // The third group name contains & so that escaping can be checked in listGroupsOnMobile;
        // error output is merged into the stream read on the next line.
        server = new ProcessBuilder("python3", "stubs/nntpd.py", "119", "test.group,other.group,r&d.group").redirectErrorStream(true).start();
        // The blocking readLine holds setup until the server prints ready, so the posts below
        // cannot reach a port that is not yet listening.
        assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        // news: URLs name no host, so the server comes from this static field.
        OwnNntpURLConnection.nntpServerHost = "127.0.0.1";
        post("nntp://127.0.0.1/test.group/" + MailTests.SUBJECT + "/alice@example.org", null, "First article\r\n");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        MimeMessage m = MailTests.multipart("test.group");
        m.writeTo(body);
        String text = body.toString("ISO-8859-1");
        // Only the body after the first blank line is sent. The headers written by writeTo are
        // dropped, and the content type, whose boundary must match this body, goes as a request
        // header in post.
        post("news:test.group", m.getContentType(), text.substring(text.indexOf("\r\n\r\n") + 4));
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /**
     * A null contentType sends the body alone; otherwise the Subject, MIME-Version and
     * Content-Type headers are set before writing.
     */
    static void post(String spec, String contentType, String body) throws Exception {
        URLConnection uc = MailTests.url(spec).openConnection();
        if (contentType != null) {
            uc.setRequestProperty("Subject", "With attachment");
            uc.setRequestProperty("MIME-Version", "1.0");
            // Collapses every whitespace run, such as a folded line break in the content type,
            // into one space so the value stays on one header line.
            uc.setRequestProperty("Content-Type", contentType.replaceAll("\\s+", " "));
        }
        uc.setDoOutput(true);
        OutputStream out = uc.getOutputStream();
        out.write(body.getBytes("ISO-8859-1"));
        out.close();
        // Closing the output stream posts the article; 204 is the success code checked here.
        assertEquals(204, ((OwnURLConnection)uc).getResponseCode());
    }

    @Test
    public void listGroups() throws Exception {
        String html = MailTests.read(MailTests.url("nntp://127.0.0.1/").openConnection().getInputStream());
        assertTrue(html, html.contains("test.group") && html.contains("other.group"));
    }

    @Test
    public void linksKeepThePort() throws Exception {
        String html = MailTests.read(MailTests.url("nntp://127.0.0.1:119/test.group").openConnection().getInputStream());
        assertTrue(html, html.contains("?host=127.0.0.1%3A119&from=&group=test.group"));
        html = MailTests.read(MailTests.url("nntp://127.0.0.1:119/").openConnection().getInputStream());
        assertTrue(html, html.contains("?host=127.0.0.1%3A119&group=test.group"));
    }

    @Test
    public void listGroupsOnMobile() throws Exception {
        URLConnection uc = MailTests.url("nntp://127.0.0.1/").openConnection();
        uc.setRequestProperty("User-Agent", "mobile");
        String html = MailTests.read(uc.getInputStream());
        // A mobile User-Agent gets the groups as options, with the & of r&d.group escaped as
        // &amp;.
        assertTrue(html, html.contains("<option>r&amp;d.group"));
    }

    @Test
    public void readItem() throws Exception {
        // Item x-1 is expected to be the plain article posted first in start.
        String article = MailTests.read(MailTests.url("nntp://127.0.0.1/test.group?item=x-1").openConnection().getInputStream());
        assertTrue(article, article.contains("First article"));
    }

    @Test
    public void listHeadersAndRead() throws Exception {
        String html = MailTests.read(MailTests.url("news:test.group").openConnection().getInputStream());
        assertTrue(html, html.contains(MailTests.SUBJECT));
        String link = MailTests.link(html, "With attachment");
        assertNotNull(html, link);
        String article = MailTests.read(MailTests.url("nntp://127.0.0.1/" + link).openConnection().getInputStream());
        assertTrue(article, article.contains("See the file"));
        // The attachment's encoded text must not appear in the shown article.
        assertTrue(article, !article.contains("AQIDBA=="));
    }

}
