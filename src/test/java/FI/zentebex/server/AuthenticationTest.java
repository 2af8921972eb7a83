/*
 * Starts one server for the whole class over a temporary data directory, then sends raw HTTP/1.0
 * requests and checks status lines, challenges and bodies. start writes every file the server
 * reads before W3ServerTest.start is called, and end stops that shared server after the last test.
 * The helpers build Basic and Digest Authorization headers and pull the nonce out of a challenge,
 * so the Digest tests can answer the server's own challenge. All tests share one server and one
 * document tree, so a file written by a PUT stays there for the tests that follow.
 */
package FI.zentebex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The authorization servlets of the domains, through a running server: Basic against the
 * operating system's accounts, Digest, FORM login, the login cookie of AuthServlet and the
 * address of a mobile caller.
 */
public class AuthenticationTest {

    /**
     * Shared by every test; request sends to its port.
     */
    static W3Server server;
    /**
     * data is the server's data directory and documents the tree that request paths map to, as the
     * PUT checks show with native/new.txt.
     */
    static File data, documents;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh temporary directory per run, with the data directory inside it.
        data = new File(Files.createTempDirectory("authentication").toFile(), "data");
        documents = new File(data, "documents");
        // Each guarded directory gets a page.txt whose body is its name plus " page\n", so
        // staff/page.txt reads "staff page\n", which is the text the tests compare against.
        for (String dir : new String[] {"private", "staff", "native", "digested", "members", "phones", "lines"}) {
            new File(documents, dir).mkdirs();
            W3ServerTest.write(new File(documents, dir + "/page.txt"), dir + " page\n");
        }
        // These are the pages named by formLoginPage and formErrorPage in the options; the form
        // test recognises them by these one-line bodies.
        W3ServerTest.write(new File(documents, "login.html"), "login form\n");
        W3ServerTest.write(new File(documents, "error.html"), "login failed\n");
        // Maps content types to extensions, so .txt and .html files are served with a type.
        W3ServerTest.write(new File(data, "mime_types"), "\"text/plain\"=txt\n\"text/html\"=html\n");
        // Each line is a name and a class. The names digest, form and mobile are referred to after
        // the colon in the domains file, and visits is the name the DirectServlet test runs by.
        W3ServerTest.write(new File(data, "servlets"), "digest FI.zentebex.server.DigestServlet\n"
            + "form FI.zentebex.server.FormServlet\nmobile FI.zentebex.server.MobileServlet\n"
            + "servlet FI.zentebex.server.DirectServlet\nvisits FI.zentebex.server.CounterFilter\n");
        // Each line is realm, then optionally a colon and a servlet name, then the path patterns.
        // The realm native has no servlet and is challenged with Basic. staff also covers
        // /visits*, which the servlet-by-name test depends on.
        W3ServerTest.write(new File(data, "domains"), "users=/private/*\nstaff=/staff/* /visits*\nnative=/native/*\n"
            + "digests:digest=/digested/*\nmembers:form=/members/*\nphones:mobile=/phones/*\nlines:mobile=/lines/*\n");
        // Fields are colon-separated: the first is the login, the third the comma-separated
        // realms, and the last the password. The line keyed by the loopback address gives a caller
        // from that address an account with an empty password in phones only.
        W3ServerTest.write(new File(data, "users"), "alice:alice:users,digests,members:secret\nbob:bob:staff:pw\n"
            + "127.0.0.1:handset:phones:\n");
        // The systemAccounts file that backs the native realm; the tests log in with carol and
        // oscar.
        W3ServerTest.write(new File(data, "accounts"), "carol:oscar:carol:\n");
        // Backslashes become slashes, so the option value holds a forward-slash path on every
        // platform.
        server = W3ServerTest.start(data, "systemAccounts=" + new File(data, "accounts").getPath().replace('\\', '/')
            + "\nformLoginPage=/login.html\nformErrorPage=/error.html\n");
    }

    @AfterClass
    public static void end() throws Exception {
        W3Server.shutdown();
        // Waits at most ten seconds for the server thread to end after the static shutdown.
        server.join(10000);
    }

    /**
     * The returned map holds the status line under "", the body under "body" and each header under
     * its lower-case name.
     */
    static Map<String, String> request(String request) throws Exception {
        return W3ServerTest.request(server.port, request);
    }

    static String basic(String credentials) {
        // credentials is "user:password", encoded with the platform's default charset before
        // Base64.
        return "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()) + "\r\n";
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex of the MD5 of the ISO-8859-1 bytes, two digits per byte, so always 32
        // characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("8859_1"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static String digest(String user, String password, String nonce, String uri) throws Exception {
        // The response is MD5(HA1:nonce:HA2), where HA1 = MD5(user:digests:password) and HA2 =
        // MD5(GET:uri), with no qop or cnonce. The realm and the method are fixed, so the header
        // only fits GET requests in the digests realm.
        return "Authorization: Digest username=\"" + user + "\", realm=\"digests\", nonce=\"" + nonce + "\", uri=\"" + uri
            + "\", response=\"" + md5(md5(user + ":digests:" + password) + ":" + nonce + ":" + md5("GET:" + uri)) + "\"\r\n";
    }

    static String nonce(Map<String, String> response) {
        // Takes the first quoted nonce value; assertTrue fails the test when the challenge carries
        // none.
        Matcher matcher = Pattern.compile("nonce=\"([^\"]*)\"").matcher(response.get("www-authenticate"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    public void basicDomainNativeChecksTheSystemAccountsAndTheAccountMayPut() throws Exception {
        Map<String, String> response = request("PUT /native/new.txt HTTP/1.0\r\nContent-Length: 3\r\n\r\nnew");
        // No credentials, so the request is refused before the body is stored, with a Basic
        // challenge naming the realm.
        assertEquals("HTTP/1.1 401 Unauthorized", response.get(""));
        assertEquals("Basic realm=\"native\"", response.get("www-authenticate"));
        // A wrong password for an account that exists is refused the same way.
        assertEquals("HTTP/1.1 401 Unauthorized", request("GET /native/page.txt HTTP/1.0\r\n" + basic("carol:wrong") + "\r\n").get(""));
        response = request("PUT /native/new.txt HTTP/1.0\r\n" + basic("carol:oscar") + "Content-Length: 3\r\n\r\nnew");
        assertEquals("HTTP/1.1 204 No Content", response.get(""));
        // The authenticated PUT wrote its three bytes into the document tree.
        assertEquals("new", new String(Files.readAllBytes(new File(documents, "native/new.txt").toPath())));
        // the remote user is logged
        assertTrue(new String(Files.readAllBytes(new File(data, "access_log").toPath())).contains(" - carol [")); 
    }

    @Test
    public void userIsAllowedOnlyInTheDomainsOfTheUsersFile() throws Exception {
        // alice's password is right, but staff is not among her realms, so she is refused; bob's
        // line lists staff.
        assertEquals("HTTP/1.1 401 Unauthorized", request("GET /staff/page.txt HTTP/1.0\r\n" + basic("alice:secret") + "\r\n").get(""));
        assertEquals("staff page\n", request("GET /staff/page.txt HTTP/1.0\r\n" + basic("bob:pw") + "\r\n").get("body"));
    }

    @Test
    public void digestWithTheNonceOpensThePageAndAStaleNonceIsAnsweredStale() throws Exception {
        Map<String, String> response = request("GET /digested/page.txt HTTP/1.0\r\n\r\n");
        assertEquals("HTTP/1.1 401 Unauthorized", response.get(""));
        // The challenge's domain is the requested path and the nonce is 32 hex digits.
        assertTrue(response.get("www-authenticate"), response.get("www-authenticate").matches(
            "Digest realm=\"digests\", domain=\"/digested/page.txt\", nonce=\"[0-9a-f]{32}\", stale=false, algorithm=MD5"));
        String nonce = nonce(response);
        response = request("GET /digested/page.txt HTTP/1.0\r\n" + digest("alice", "secret", nonce, "/digested/page.txt") + "\r\n");
        assertEquals("digested page\n", response.get("body"));
        // A 16-digit nonce the server never issued is answered as stale: a 401 with stale=true and
        // a fresh nonce.
        response = request("GET /digested/page.txt HTTP/1.0\r\n" + digest("alice", "secret", "0123456789abcdef", "/digested/page.txt") + "\r\n");
        assertEquals("HTTP/1.1 401 Unauthorized", response.get(""));
        assertTrue(response.get("www-authenticate").contains("stale=true"));
        // The old nonce is passed before the assignment runs, so this compares the old value with
        // the new one and leaves nonce holding the new one for the retry.
        assertNotEquals(nonce, nonce = nonce(response));
        response = request("GET /digested/page.txt HTTP/1.0\r\n" + digest("alice", "secret", nonce, "/digested/page.txt") + "\r\n");
        assertEquals("digested page\n", response.get("body"));
    }

    @Test
    public void digestWithAWrongResponseIsChallengedAgain() throws Exception {
        String nonce = nonce(request("GET /digested/page.txt HTTP/1.0\r\n\r\n"));
        Map<String, String> response = request("GET /digested/page.txt HTTP/1.0\r\n" + digest("alice", "wrong", nonce, "/digested/page.txt") + "\r\n");
        assertEquals("HTTP/1.1 401 Unauthorized", response.get(""));
        // A valid nonce with a wrong password gets stale=false, which shows that the credentials,
        // not the nonce, were rejected.
        assertTrue(response.get("www-authenticate").contains("stale=false"));
    }

    @Test
    public void formLoginRedirectsToThePageFirstAskedFor() throws Exception {
        Map<String, String> response = request("GET /members/page.txt HTTP/1.0\r\n\r\n");
        // An unauthenticated request is served the login page, together with a session cookie.
        assertEquals("login form\n", response.get("body"));
        // Keeps only name=value, the part before the first attribute.
        String cookie = "Cookie: " + response.get("set-cookie").split(";")[0] + "\r\n";
        // Content-Length 33 is the exact size of the form: 16 for j_username=alice, 1 for the
        // ampersand and 16 for j_password=wrong. The right password makes it 34.
        response = request("POST /members/j_security_check HTTP/1.0\r\n" + cookie
            + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 33\r\n\r\nj_username=alice&j_password=wrong");
        assertEquals("login failed\n", response.get("body"));
        response = request("POST /members/j_security_check HTTP/1.0\r\n" + cookie
            + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 34\r\n\r\nj_username=alice&j_password=secret");
        // After a successful login the client is sent back to the page it first asked for.
        assertEquals("HTTP/1.1 302 Found", response.get(""));
        assertEquals("http://127.0.0.1:" + server.port + "/members/page.txt", response.get("location"));
        assertEquals("members page\n", request("GET /members/page.txt HTTP/1.0\r\n" + cookie + "\r\n").get("body"));
        // the session carries the account that a PUT needs
        assertEquals("HTTP/1.1 204 No Content", request("PUT /members/new.txt HTTP/1.0\r\n" + cookie + "Content-Length: 3\r\n\r\nnew").get(""));
    }

    @Test
    public void servletRunByNameOrClassThroughDirectServletMeetsTheDomainOfItsOwnPath() throws Exception {
        // Through DirectServlet both the servlet's name and its class are checked against its own
        // path /visits, which lies in the staff realm.
        assertEquals("HTTP/1.1 401 Unauthorized", request("GET /servlet/visits HTTP/1.0\r\n\r\n").get(""));
        assertEquals("HTTP/1.1 401 Unauthorized", request("GET /servlet/FI.zentebex.server.CounterFilter HTTP/1.0\r\n\r\n").get(""));
        assertTrue(request("GET /servlet/visits HTTP/1.0\r\n" + basic("bob:pw") + "\r\n").get("body").contains(" since "));
    }

    @Test
    public void loginCookieOfAuthServletOpensTheGuardedPage() throws Exception {
        // URL-encoded fields: the page to return to, the challenge that page gave, and the login.
        // All characters are ASCII, so form.length() is the byte count.
        String form = "location=%2Fprivate%2Fpage.txt&challenge=Basic+realm%3D%22users%22&username=alice&password=secret";
        Map<String, String> response = request("POST /auth HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
            + "Content-Length: " + form.length() + "\r\n\r\n" + form);
        assertEquals("HTTP/1.1 302 Found", response.get(""));
        assertEquals("http://127.0.0.1:" + server.port + "/private/page.txt", response.get("location"));
        String cookie = response.get("set-cookie");
        // The cookie is named after the AuthServlet class and limited to the one page it was
        // issued for.
        assertTrue(cookie, cookie.startsWith("FI.zentebex.server.AuthServlet=") && cookie.endsWith("; Path=/private/page.txt"));
        response = request("GET /private/page.txt HTTP/1.0\r\nCookie: " + cookie.split(";")[0] + "\r\n\r\n");
        assertEquals("private page\n", response.get("body"));
        // no other site
        form = form.replace("%2Fprivate", "http%3A%2F%2Fa.invalid%2Fprivate");
        // A location pointing to another host gets no Location header, so there is no redirect off
        // the server.
        assertNull(request("POST /auth HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
            + "Content-Length: " + form.length() + "\r\n\r\n" + form).get("location"));
    }

    @Test
    public void mobileCallerGetsTheAccountOfItsAddress() throws Exception {
        // No Authorization header is sent, yet the PUT succeeds, because the caller's address has
        // an account in phones.
        Map<String, String> response = request("PUT /phones/new.txt HTTP/1.0\r\nContent-Length: 5\r\n\r\nhello");
        assertEquals("HTTP/1.1 204 No Content", response.get(""));
        assertEquals("hello", new String(Files.readAllBytes(new File(documents, "phones/new.txt").toPath())));
        // the address has no account in the domain lines
        response = request("GET /lines/page.txt HTTP/1.0\r\n\r\n");
        // lines also uses the mobile servlet, but the address's account lists only phones, so the
        // request gets the Mobile challenge.
        assertEquals("HTTP/1.1 401 Unauthorized", response.get(""));
        assertEquals("Mobile domain=\"lines\"", response.get("www-authenticate"));
    }
}
