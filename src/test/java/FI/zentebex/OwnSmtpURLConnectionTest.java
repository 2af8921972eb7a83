/*
 * Sends mail through mailto:, smtp: and smailto: URL connections to GreenMail, with SMTP on port
 * 25 and SMTPS on 3465. start reaches GreenMail's static SMTP command map by reflection and wraps
 * MAIL so that it answers 530 until the connection has logged in. sendThrough also swaps EHLO and
 * AUTH for one send, to offer a single mechanism, and restores them in finally. Because the map is
 * static, a replaced command applies to every GreenMail SMTP server in the JVM until it is put
 * back. trustAll and untrust swap the JVM-wide default SSLContext.
 */
package FI.zentebex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import com.icegreen.greenmail.smtp.SmtpConnection;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.smtp.SmtpState;
import com.icegreen.greenmail.smtp.commands.SmtpCommand;
import com.icegreen.greenmail.smtp.commands.SmtpCommandRegistry;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * mailto:, smtp: and smailto: against GreenMail on loopback. mailto: has no port, so the SMTP
 * server listens on port 25; MAIL is refused until the client has logged in, as a server that
 * asks for SASL does.
 */
public class OwnSmtpURLConnectionTest {

    /**
     * Shared by all tests; purged before each one, so message counts start at zero.
     */
    static GreenMail greenMail;
    /**
     * GreenMail's own command map, taken by reflection; changes to it act on live servers.
     */
    static Map<String, SmtpCommand> commands;
    /**
     * The original MAIL command, delegated to after login and put back in stop.
     */
    static SmtpCommand mail;

    /**
     * The JVM default context from before the first trustAll; untrust needs it to have been saved.
     */
    static SSLContext defaultContext;

    /** Trusts the self-signed certificate of the test servers, until untrust. */
    public static void trustAll() throws Exception {
        // Saved only on the first call, so a second trustAll does not record the all-trusting
        // context as the default.
        if (defaultContext == null) defaultContext = SSLContext.getDefault();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, new SecureRandom());
        // Every later default SSL socket in the JVM accepts any certificate until untrust runs.
        SSLContext.setDefault(context);
    }

    /**
     * Call only after trustAll, since defaultContext is null until then.
     */
    public static void untrust() {
        SSLContext.setDefault(defaultContext);
    }

    @SuppressWarnings("unchecked")
    @BeforeClass
    public static void start() throws Exception {
        // The field is private and static, hence setAccessible and get(null).
        Field field = SmtpCommandRegistry.class.getDeclaredField("commands");
        field.setAccessible(true);
        commands = (Map<String, SmtpCommand>)field.get(null);
        mail = commands.get("MAIL");
        commands.put("MAIL", new SmtpCommand() {
            public void execute(SmtpConnection conn, SmtpState state, SmtpManager manager, String line) throws IOException {
                // Only an authenticated connection reaches the real MAIL; any other gets 530, so a
                // send without login fails.
                if (conn.isAuthenticated()) mail.execute(conn, state, manager, line);
                else conn.send("530 5.7.0 Authentication required");
            }
        });
        // mailto: URLs carry no port, so SMTP must listen on the standard port 25.
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(25, "127.0.0.1", "smtp"),
                                                     new ServerSetup(3465, "127.0.0.1", "smtps")});
        greenMail.start();
        greenMail.setUser("user@example.org", "user", "secret");
        OwnSmtpURLConnection.smtpServerHost = "127.0.0.1";
    }

    @AfterClass
    public static void stop() {
        commands.put("MAIL", mail);
        greenMail.stop();
    }

    @Before
    public void purge() throws Exception {
        // Runs before each test so getReceivedMessages counts only that test's mail.
        greenMail.purgeEmailFromAllMailboxes();
    }

    /**
     * Closing the stream hands the message over to be sent; the connection is returned so callers
     * can read its input stream and response code.
     */
    static URLConnection send(String spec, String password, String body) throws IOException {
        URLConnection uc = MailTests.open(spec, "user", password);
        uc.setDoOutput(true);
        OutputStream out = uc.getOutputStream();
        out.write(body.getBytes("ISO-8859-1"));
        out.close();
        return uc;
    }

    @Test
    public void mailtoSendsAfterLogin() throws Exception {
        // Two To addresses separated by a comma in the path, then the subject and the sender, with
        // Cc as a query parameter.
        URLConnection uc = send("mailto:bob@example.org,carol@example.org/Greetings/user@example.org?cc=dave@example.org", "secret", "Hello Bob\r\n");
        // A successful send gives no input stream and code 204.
        assertNull(uc.getInputStream());
        assertEquals(204, ((OwnURLConnection)uc).getResponseCode());
        MimeMessage[] messages = greenMail.getReceivedMessages();
        assertEquals(2, messages.length);
        assertEquals("Greetings", messages[0].getSubject());
        assertEquals("user@example.org", messages[0].getFrom()[0].toString());
        assertEquals("dave@example.org", messages[0].getHeader("Cc", ","));
        assertTrue(((String)messages[0].getContent()).startsWith("Hello Bob"));
    }

    @Test
    public void smailtoOverSslWithEncodedSubject() throws Exception {
        // smailto: with an explicit SSL port; the subject holds non-ASCII letters.
        send("smailto://127.0.0.1:3465/bob@example.org/Hyv\u00e4\u00e4 p\u00e4iv\u00e4\u00e4/user@example.org", "secret", "Hei\r\n")
            .getInputStream();
        MimeMessage[] messages = greenMail.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals("Hyv\u00e4\u00e4 p\u00e4iv\u00e4\u00e4", messages[0].getSubject());
        // The raw header begins with =?, an RFC 2047 encoded word, while getSubject above returns
        // it decoded.
        assertTrue(messages[0].getHeader("Subject")[0].startsWith("=?"));
    }

    /** Sends a message through the server offering mechanism alone, authenticating with auth; the messages received. */
    static int sendThrough(final String mechanism, SmtpCommand auth) throws Exception {
        // The originals are kept so finally can restore them even if the send throws.
        SmtpCommand ehlo = commands.get("EHLO"), plain = commands.get("AUTH");
        commands.put("EHLO", new SmtpCommand() {
            public void execute(SmtpConnection conn, SmtpState state, SmtpManager manager, String line) {
                // A multi-line EHLO reply: 250- continues and 250 ends it, offering only the given
                // mechanism so the client has to use it.
                conn.send("250-127.0.0.1");
                conn.send("250 AUTH " + mechanism);
            }
        });
        commands.put("AUTH", auth);
        try {
            send("mailto:bob@example.org/Hi/user@example.org", "secret", "Hi\r\n").getInputStream();
            // Counted before finally restores the commands; the tests expect 1 when authentication
            // succeeds.
            return greenMail.getReceivedMessages().length;
        } finally {
            commands.put("EHLO", ehlo);
            commands.put("AUTH", plain);
        }
    }

    @Test
    public void cramMd5AnswersTheDecodedChallenge() throws Exception {
        assertEquals(1, sendThrough("CRAM-MD5", new SmtpCommand() {
            public void execute(SmtpConnection conn, SmtpState state, SmtpManager manager, String line) throws IOException {
                // The CRAM-MD5 challenge goes to the client Base64-encoded; the client's one-line
                // answer is read and decoded next.
                conn.send("334 " + Base64.getEncoder().encodeToString("<1.2@example.org>".getBytes()));
                String answer = new String(Base64.getDecoder().decode(conn.readLine().trim()));
                try {
                    Mac mac = Mac.getInstance("HmacMD5");
                    mac.init(new SecretKeySpec("secret".getBytes(), "HmacMD5"));
                    // The expected answer is "user " followed by the HMAC-MD5 of the challenge,
                    // keyed with the password, as 32 hex digits. Signum 1 keeps the number
                    // positive, and %032x restores leading zeros: a digest starting with byte 0x0a
                    // would otherwise print only 31 digits.
                    conn.setAuthenticated(answer.equals(String.format("user %032x", new BigInteger(1, mac.doFinal("<1.2@example.org>".getBytes())))));
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
                // 235 on a match, else 535; MAIL stays refused after 535.
                conn.send(conn.isAuthenticated() ? "235 2.7.0 Authenticated" : "535 5.7.8 Authentication failed");
            }
        }));
    }

    @Test
    public void digestMd5TakesTwoRounds() throws Exception {
        assertEquals(1, sendThrough("DIGEST-MD5", new SmtpCommand() {
            public void execute(SmtpConnection conn, SmtpState state, SmtpManager manager, String line) throws IOException {
                // The JDK's DIGEST-MD5 server; the handler gives the password secret and
                // authorizes any identity.
                SaslServer sasl = Sasl.createSaslServer("DIGEST-MD5", "smtp", "127.0.0.1", null, new CallbackHandler() {
                    public void handle(Callback[] callbacks) {
                        for (Callback c : callbacks)
                            if (c instanceof PasswordCallback) ((PasswordCallback)c).setPassword("secret".toCharArray());
                            else if (c instanceof AuthorizeCallback) ((AuthorizeCallback)c).setAuthorized(true);
                    }
                });
                try {
                    // Round one: an empty initial response makes the server issue its challenge.
                    conn.send("334 " + Base64.getEncoder().encodeToString(sasl.evaluateResponse(new byte[0])));
                    // Round two: the client's digest response is checked and the server's rspauth
                    // is sent back.
                    conn.send("334 " + Base64.getEncoder().encodeToString(sasl.evaluateResponse(Base64.getDecoder().decode(conn.readLine().trim()))));
                    // The client acknowledges rspauth with an empty line; only then is the
                    // connection authenticated. A SaslException leaves it unauthenticated, so 535
                    // is sent.
                    conn.setAuthenticated(conn.readLine().trim().isEmpty());
                } catch (SaslException e) {
                }
                conn.send(conn.isAuthenticated() ? "235 2.7.0 Authenticated" : "535 5.7.8 Authentication failed");
            }
        }));
    }

    @Test
    public void replyWithAnInnerLineOfAnotherCode() throws Exception {
        OwnTransferProtocolClient client = new OwnTransferProtocolClient();
        // The reply opens with 230-; the inner line begins "200 " with another code and must not
        // end it. Only "230 Logged in", with the opening code and a space, closes the reply.
        client.serverInput = new java.io.BufferedInputStream(new ByteArrayInputStream("230-Welcome\r\n200 GB are free\r\n230 Logged in\r\n".getBytes()));
        // Traced: 230- starts, 200 is skipped as inner text, 230 ends, so the result is 230.
        assertEquals(230, client.readServerResponse());
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        try {
            // A refused login must surface as an IOException from send; reaching fail means a
            // message went out without valid credentials.
            send("smtp://127.0.0.1:25/bob@example.org/Hi/user@example.org", "wrong", "x\r\n");
            fail("sent without a valid login");
        } catch (IOException e) {
        }
        // Confirms that nothing was delivered after the refused login.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

}
