/*
 * Brings up, on loopback, the server of W3ServerTest, the FTP server of OwnFtpURLConnectionTest, a
 * GopherServer over a temporary directory, and an origin built on the JDK's HttpServer. Requests
 * are then sent to the server with absolute URLs, so it acts as a proxy. The origin serves bodies
 * from the pages map and counts every request it answers, which lets a test tell a cache hit from
 * a fetch. The tests change static fields of OwnHttpURLConnection and files under its cacheRoot.
 */
package FI.zentebex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import FI.zentebex.OwnFtpURLConnectionTest;
import FI.zentebex.OwnHttpURLConnection;
import FI.zentebex.OwnFile;
import FI.zentebex.stubs.GopherServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proxy of the server of W3ServerTest, with its disk cache, in front of an origin HTTP server,
 * an FTP server and a Gopher server on loopback.
 */
public class ProxyTest {

    static HttpServer origin;
    static GopherServer gopher;
    /** Body and Last-Modified of each path of the origin, and its requests. */
    static Map<String, String[]> pages = new ConcurrentHashMap<String, String[]>();
    /**
     * Incremented on the origin's handler thread and read by the test thread.
     */
    static volatile int requests;

    @BeforeClass
    public static void start() throws Exception {
        W3ServerTest.start();
        OwnFtpURLConnectionTest.start();
        File root = Files.createTempDirectory("gopher").toFile();
        W3ServerTest.write(new File(root, "a.txt"), "gopher text\n");
        gopher = new GopherServer(0, root);
        gopher.start();
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", x -> {
            requests++;
            // page[0] is the body and page[1] the Last-Modified value; a conditional request
            // repeating that value gets a 304 with no body (length -1).
            String[] page = pages.get(x.getRequestURI().getPath());
            x.getResponseHeaders().set("Content-Type", "text/plain");
            x.getResponseHeaders().set("Last-Modified", page[1]);
            if (page[1].equals(x.getRequestHeaders().getFirst("If-Modified-Since"))) {
                x.sendResponseHeaders(304, -1);
            } else {
                // With ISO-8859-1 each character is one byte, so the string length is the byte
                // count.
                x.sendResponseHeaders(200, page[0].length());
                x.getResponseBody().write(page[0].getBytes("8859_1"));
            }
            x.close();
        });
        origin.start();
    }

    @AfterClass
    public static void end() throws Exception {
        origin.stop(0);
        OwnFtpURLConnectionTest.stop();
        W3ServerTest.end();
    }

    static String base() {
        return "http://127.0.0.1:" + origin.getAddress().getPort();
    }

    /**
     * A browser's request for an URL through the proxy.
     */
    static Map<String, String> get(String url, String fields) throws Exception {
        // The Host field is the authority taken from the URL. Connection: close keeps each request
        // on its own connection.
        return W3ServerTest.request("GET " + url + " HTTP/1.1\r\nHost: " + url.replaceAll("^\\w+://([^/]*).*", "$1")
            + "\r\nUser-Agent: Mozilla/5.0\r\nAccept: */*\r\nProxy-Connection: close\r\nConnection: close\r\n" + fields + "\r\n");
    }

    @Test
    public void pageIsCachedReloadedWhenChangedAndOldEntriesAreCleaned() throws Exception {
        // A cache entry whose file and directory times are set 14 days back; with
        // cacheCleaningTime at 0, the test expects both the file and its directory to be removed.
        File old = new File(OwnHttpURLConnection.cacheRoot, "old.example/page");
        old.getParentFile().mkdirs();
        W3ServerTest.write(old, "old");
        long weeksAgo = System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000;
        new OwnFile(old.getPath()).setLastTimes(weeksAgo, weeksAgo);
        new OwnFile(old.getParent()).setLastTimes(weeksAgo, weeksAgo);
        OwnHttpURLConnection.cacheCleaningTime = 0;
        pages.put("/page", new String[] {"first", "Tue, 15 Nov 1994 08:12:31 GMT"});
        int before = requests;

        Map<String, String> response = get(base() + "/page", "");
        assertTrue(response.get(""), response.get("").matches("HTTP/1\\.1 200 .*"));
        assertEquals("first", response.get("body"));
        assertEquals("text/plain", response.get("content-type"));
        // The cache file's path is host#port followed by the request path.
        File cached = new File(OwnHttpURLConnection.cacheRoot, "127.0.0.1#" + origin.getAddress().getPort() + "/page");
        String file = new String(Files.readAllBytes(cached.toPath()), "8859_1");
        assertTrue(file, file.startsWith("HTTP/1.1 200 OK\r\n") && file.contains("\r\nLast-modified: Tue, 15 Nov 1994 08:12:31 GMT\r\n"));
        assertTrue(file, file.endsWith("\r\n\r\nfirst"));

        response = get(base() + "/page", "");
        assertEquals("first", response.get("body"));
        assertEquals("Tue, 15 Nov 1994 08:12:31 GMT", response.get("last-modified"));
        // The second GET was answered from the cache, so the origin saw only one request.
        assertEquals(before + 1, requests);

        // a browser's reload asks the origin again
        pages.put("/page", new String[] {"second", "Wed, 16 Nov 1994 08:12:31 GMT"});
        // A reload fetches the changed page, and the plain GET after it is served from the
        // refreshed cache, so the origin count rises to two.
        assertEquals("second", get(base() + "/page", "Pragma: no-cache\r\n").get("body"));
        assertEquals("second", get(base() + "/page", "").get("body"));
        assertEquals(before + 2, requests);

        // Waits up to 50 × 100 ms, five seconds in all, for the cleaning to remove the old
        // directory.
        for (int i = 0; i < 50 && old.getParentFile().exists(); i++) Thread.sleep(100);
        assertFalse(old.exists());
        assertFalse(old.getParentFile().exists());
        assertTrue(cached.exists());

        // The same proxy also serves ftp and gopher URLs.
        assertEquals("0123456789", get("ftp://127.0.0.1:" + OwnFtpURLConnectionTest.port + "/pub/a.txt", "").get("body"));
        assertEquals("gopher text\n", get("gopher://127.0.0.1:" + gopher.getPort() + "/0/a.txt", "").get("body"));
    }

    @Test
    public void refusedConnectionToTheOriginGivesAnErrorStatus() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        // The port is closed again at once, so nothing listens there and the connection is
        // refused; the proxy is expected to answer with a 5xx status.
        free.close();
        String status = get("http://127.0.0.1:" + port + "/page", "").get("");
        assertTrue(status, status.matches("HTTP/1\\.1 5\\d\\d .*"));
    }
}
