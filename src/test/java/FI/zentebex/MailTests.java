package FI.zentebex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Messages and helpers shared by the tests of the mail and news schemes: a plain message whose
 * subject has encoded words, and a multipart one with an attachment.
 */
public class MailTests {

    public static final String SUBJECT = "Hyv\u00e4\u00e4 p\u00e4iv\u00e4\u00e4";

    public static MimeMessage plain(String to) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
        m.setFrom(new InternetAddress("alice@example.org", "Alice"));
        m.setRecipients(Message.RecipientType.TO, to);
        m.setSubject(SUBJECT, "ISO-8859-1");
        m.setText("Plain text body\n", "ISO-8859-1");
        m.setSentDate(new java.util.Date(System.currentTimeMillis() - 60000));
        m.saveChanges();
        return m;
    }

    public static MimeMessage multipart(String to) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
        m.setFrom(new InternetAddress("bob@example.org"));
        m.setRecipients(Message.RecipientType.TO, to);
        m.setSubject("With attachment");
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See the file\n");
        mp.addBodyPart(text);
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {1, 2, 3, 4}, "application/octet-stream")));
        file.setFileName("data.bin");
        mp.addBodyPart(file);
        m.setContent(mp);
        m.setSentDate(new java.util.Date());
        m.saveChanges();
        return m;
    }

    public static String read(InputStream in) throws IOException {
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        in.close();
        return out.toString("ISO-8859-1");
    }

    public static URL url(String spec) throws IOException {
        return new URL(null, spec, W3Factory.instance.createURLStreamHandler(spec.substring(0, spec.indexOf(':'))));
    }

    public static URLConnection open(String spec, String user, String password) throws IOException {
        URLConnection uc = url(spec).openConnection();
        uc.setRequestProperty("Authorization", OwnURLConnection.basicCredentials(user, password));
        return uc;
    }

    /** The listing of a mailbox as user, of the folder named by X-Category when it is not null. */
    public static String list(String spec, String folder) throws Exception {
        URLConnection uc = open(spec, "user", "secret");
        if (folder != null) uc.setRequestProperty("X-Category", folder);
        String html = read(uc.getInputStream());
        ((OwnURLConnection)uc).disconnect();
        return html;
    }

    /** The first link of a listing whose text is name. */
    public static String link(String html, String name) {
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>" + Pattern.quote(name) + "</a>").matcher(html);
        return m.find() ? m.group(1) : null;
    }

    /**
     * GreenMail on setups with the mailbox of user@example.org (login user, password secret); TLS
     * trusts its certificate until stop, and the cache roots are temporary.
     */
    public static GreenMail start(ServerSetup... setups) throws Exception {
        OwnSmtpURLConnectionTest.trustAll();
        cacheRoots();
        GreenMail greenMail = new GreenMail(setups);
        greenMail.start();
        greenMail.setUser("user@example.org", "user", "secret");
        return greenMail;
    }

    public static void stop(GreenMail greenMail) {
        greenMail.stop();
        OwnSmtpURLConnectionTest.untrust();
    }

    /** The mailbox of user holds only the plain message and the multipart one. */
    public static void deliver(GreenMail greenMail) throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
        greenMail.getUserManager().getUser("user").deliver(plain("user@example.org"));
        greenMail.getUserManager().getUser("user").deliver(multipart("user@example.org"));
    }

    /** Opens a message's link with delete, which deletes the message when the request completes. */
    public static void delete(String spec) throws Exception {
        OwnURLConnection uc = (OwnURLConnection)open(spec + "&delete=", "user", "secret");
        uc.getInputStream();
        uc.complete();
        uc.disconnect();
    }

    /** Posts the move form of a listing to spec for the message whose subject is name; the response code. */
    public static int move(String spec, String html, String name, String category) throws Exception {
        String id = html.substring(html.indexOf("<input name=\"", html.indexOf(name) - 400) + 13);
        id = id.substring(0, id.indexOf('"')).replace("&lt;", "<").replace("&gt;", ">");
        URLConnection uc = open(spec, "user", "secret");
        uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        uc.setDoOutput(true);
        OutputStream out = uc.getOutputStream();
        out.write(("from=user%40example.org&category=" + category + "&" + java.net.URLEncoder.encode(id, "UTF-8") + "=").getBytes());
        out.close();
        int code = ((OwnURLConnection)uc).getResponseCode();
        ((OwnURLConnection)uc).disconnect();
        return code;
    }

    /** The cache roots of the schemes go to a temporary folder. */
    public static void cacheRoots() throws IOException {
        String root = Files.createTempDirectory("cache").toString() + "/";
        OwnPop3URLConnection.cacheRoot = root + "pop3/";
        OwnImap4URLConnection.cacheRoot = root + "imap4/";
        OwnNntpURLConnection.cacheRoot = root + "nntp/";
        OwnMsgURLConnection.cacheRoot = root + "msg/";
        System.setProperty("java.protocol.handler.pkgs", "FI.zentebex.protocol");
    }

}
