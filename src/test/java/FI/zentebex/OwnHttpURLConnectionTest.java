/*
 * Checks the http: and https: connections against com.sun.net.httpserver servers on loopback, plus
 * raw sockets for malformed replies and refused connections. start creates the main server, whose
 * contexts cover plain pages, POST, chunked and gzip bodies, redirects, Basic authentication,
 * bodies cut short and conditional requests, and a proxy that records the last request line. Tests
 * share static state: the counters and lastRequest set by handlers, the proxy switches of
 * OwnHttpURLConnection (always reset in finally), and the cache root, which each cache test sets
 * before opening a connection. The last group checks that a broken or partial body is resumed,
 * that a partial cache file is completed, and that 304 answers are served from the cache.
 */
package FI.zentebex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The http: and https: schemes against loopback servers started here.
 */
public class OwnHttpURLConnectionTest {

    static final String PAGE = "<html><body>page</body></html>";
    /**
     * The exact value the /page handler compares against If-Modified-Since.
     */
    static final String LAST_MODIFIED = "Tue, 15 Nov 1994 08:12:31 GMT";

    static HttpServer server, proxy;
    static HttpsServer secureServer;
    static File cacheDir;
    /**
     * Written on server threads and read on the test thread, hence volatile.
     */
    static volatile String lastRequest;
    /**
     * Counts handler calls, so a test can compare the value before and after it runs to learn how
     * many requests reached a context.
     */
    static volatile int notModified, truncations, breaks;

    static URL url(String spec) throws IOException {
        return new URL(null, spec, W3Factory.instance.createURLStreamHandler(spec.substring(0, spec.indexOf(':'))));
    }

    static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        // In com.sun.net.httpserver a length of -1 means no body and 0 means chunked, so an empty
        // body must send -1.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        cacheDir = Files.createTempDirectory("httpcache").toFile();
        // cache files of the entity alone (the server's proxy keeps the header block first)
        OwnURLConnection.cacheHeaders = false;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", x -> {
            x.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
            x.getResponseHeaders().set("Content-Type", "text/html");
            // Only an exact match of the date string gives 304; any other or missing value gets
            // the full page.
            if (LAST_MODIFIED.equals(x.getRequestHeaders().getFirst("If-Modified-Since"))) {
                notModified++;
                reply(x, 304, new byte[0]);
            } else reply(x, 200, PAGE.getBytes());
        });
        server.createContext("/post", x -> reply(x, 200, ("got " + new String(read(x.getRequestBody()))).getBytes()));
        server.createContext("/chunked", x -> {
            // Length 0 selects chunked encoding, and each flush sends one of the three parts.
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            for (int i = 0; i < 3; i++) {
                out.write(("part" + i).getBytes());
                out.flush();
            }
            x.close();
        });
        server.createContext("/gzip", x -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(b);
            gz.write(PAGE.getBytes());
            gz.close();
            x.getResponseHeaders().set("Content-Encoding", "gzip");
            reply(x, 200, b.toByteArray());
        });
        server.createContext("/redirect", x -> {
            x.getResponseHeaders().set("Location", "/page");
            reply(x, 302, new byte[0]);
        });
        server.createContext("/auth", x -> {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            // Only the Base64 of "user:secret" is accepted; anything else gets 401 with a Basic
            // challenge.
            if (("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes())).equals(auth))
                reply(x, 200, "welcome".getBytes());
            else {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
                reply(x, 401, "no".getBytes());
            }
        });
        // 100 bytes, of which the first reply sends only 50 and breaks the connection.
        server.createContext("/truncated", x -> {
            byte[] body = new byte[100];
            for (int i = 0; i < body.length; i++) body[i] = (byte)i;
            String range = x.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // substring(6) skips "bytes=", so "bytes=50-" gives start 50, and the reply
                // carries bytes 50 to 99 with Content-Range "bytes 50-99/100".
                int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
                x.getResponseHeaders().set("Content-Range", "bytes " + start + "-99/100");
                x.sendResponseHeaders(206, 100 - start);
                x.getResponseBody().write(body, start, 100 - start);
                x.close();
                return;
            }
            truncations++;
            // Declares 100 bytes but writes 50 before closing, so the client sees a short body.
            x.sendResponseHeaders(200, 100);
            x.getResponseBody().write(body, 0, 50);
            x.getResponseBody().flush();
            x.close();
        });
        // A body of unknown length, of which each reply sends 4 bytes and breaks the connection.
        server.createContext("/broken", x -> {
            breaks++;
            // Chunked (length 0), so the client cannot know the total size.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("part".getBytes());
            x.getResponseBody().flush();
            // The exception ends the exchange before the body is finished.
            throw new RuntimeException("connection broken");
        });
        server.start();
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", x -> {
            lastRequest = x.getRequestMethod() + " " + x.getRequestURI();
            reply(x, 200, "from proxy".getBytes());
        });
        proxy.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        proxy.stop(0);
        // secureServer exists only if the https test ran.
        if (secureServer != null) secureServer.stop(0);
    }

    @Test
    public void get() throws Exception {
        OwnHttpURLConnection uc = (OwnHttpURLConnection)url(base() + "/page").openConnection();
        assertEquals(PAGE, new String(read(uc.getInputStream())));
        assertEquals(200, uc.getResponseCode());
        assertEquals("text/html", uc.getContentType());
        assertEquals(PAGE.length(), uc.getContentLength());
    }

    @Test
    public void post() throws Exception {
        OwnHttpURLConnection uc = (OwnHttpURLConnection)url(base() + "/post").openConnection();
        // The body is sent when the response is first asked for, and /post echoes it after "got ".
        uc.setDoOutput(true);
        OutputStream out = uc.getOutputStream();
        out.write("a=1&b=2".getBytes());
        assertEquals("got a=1&b=2", new String(read(uc.getInputStream())));
    }

    @Test
    public void chunkedAndGzipBodies() throws Exception {
        assertEquals("part0part1part2", new String(read(url(base() + "/chunked").openStream())));
        assertEquals(PAGE, new String(read(url(base() + "/gzip").openStream())));
    }

    @Test(timeout = 10000)
    public void gzipBodyReadWithZeroLength() throws Exception {
        InputStream in = url(base() + "/gzip").openStream();
        // A zero-length read must return 0 without consuming data; the timeout catches a hang.
        assertEquals(0, in.read(new byte[0]));
        assertEquals(PAGE, new String(read(in)));
    }

    @Test
    public void gzipFlushStartsANewMember() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GZIPFlushOutputStream out = new GZIPFlushOutputStream(b);
        out.write("one ".getBytes());
        out.flush();
        out.write("two".getBytes());
        out.close();
        // flush ends one gzip member and later writes start another; GZIPInputStream reads
        // concatenated members, so both parts come back as "one two".
        assertEquals("one two", new String(read(new GZIPInputStream(new ByteArrayInputStream(b.toByteArray())))));
    }

    @Test
    public void inflatedSegmentLongerThanTheBuffer() throws Exception {
        // PAGE is 30 characters, so the text is 30000 bytes, which the inflater gets in one write.
        String text = PAGE.repeat(1000);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(z);
        deflater.write(text.getBytes());
        deflater.close();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new InflaterFlushOutputStream(b, new Inflater()).write(z.toByteArray());
        assertEquals(text, b.toString());
    }

    @Test
    public void redirect() throws Exception {
        OwnHttpURLConnection uc = (OwnHttpURLConnection)url(base() + "/redirect").openConnection();
        assertEquals(PAGE, new String(read(uc.getInputStream())));
        // After the 302 the connection's URL is the Location target.
        assertEquals("/page", uc.getURL().getPath());
    }

    @Test
    public void basicCredentials() throws Exception {
        // Inserts "user:secret@" after "//", so the credentials come from the URL.
        String spec = base().replace("//", "//user:secret@") + "/auth";
        assertEquals("welcome", new String(read(url(spec).openStream())));
        OwnHttpURLConnection uc = (OwnHttpURLConnection)url(base() + "/auth").openConnection();
        // The same path without credentials must report the server's 401.
        assertEquals(401, uc.getResponseCode());
    }

    @Test
    public void parentProxy() throws Exception {
        // The proxy settings are static and shared, so finally resets useProxy to keep other tests
        // direct.
        OwnHttpURLConnection.useProxy = true;
        OwnHttpURLConnection.proxyHost = "127.0.0.1";
        OwnHttpURLConnection.proxyPort = proxy.getAddress().getPort();
        try {
            assertEquals("from proxy", new String(read(url(base() + "/page").openStream())));
            assertEquals("GET " + base() + "/page", lastRequest);
        } finally {
            OwnHttpURLConnection.useProxy = false;
        }
    }

    @Test
    public void https() throws Exception {
        File keys = new File(cacheDir, "keys.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                                       "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA", "-alias", "test",
                                       "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers or random source are given, so the defaults are used.
        context.init(kmf.getKeyManagers(), null, null);
        // The client side is the program's own TLS (SecureSocketsLayer), which verifies no peer by default.
        secure(context);
    }

    void secure(SSLContext context) throws Exception {
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(context));
        secureServer.createContext("/", x -> reply(x, 200, "secret page".getBytes()));
        secureServer.start();
        String spec = "https://127.0.0.1:" + secureServer.getAddress().getPort() + "/";
        assertEquals("secret page", new String(read(url(spec).openStream())));
        // A socket of OwnSSLSocketFactory talks TLS to the same server.
        OwnSSLSocketFactory.prepare();
        try (Socket socket = OwnSSLSocketFactory.getDefault().createSocket("127.0.0.1", secureServer.getAddress().getPort())) {
            // An HTTP/1.0 request makes the server close after the reply, so the read ends, and
            // the reply ends with the blank line and the body.
            socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
            assertTrue(new String(read(socket.getInputStream())).endsWith("\r\n\r\nsecret page"));
        }
        // Through a proxy the TLS connection runs in a CONNECT tunnel.
        ServerSocket tunnel = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket client = tunnel.accept()) {
                InputStream in = client.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) head.append((char)in.read());
                lastRequest = head.substring(0, head.indexOf("\r"));
                Socket server = new Socket("127.0.0.1", secureServer.getAddress().getPort());
                // The tunnel answers 200 only after the socket to the HTTPS server is open, so the
                // client's handshake has somewhere to go.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                new Thread(() -> {
                    try {
                        in.transferTo(server.getOutputStream());
                    } catch (IOException e) {
                    }
                }).start();
                // One thread copies client to server; this one copies server to client until the
                // server closes.
                server.getInputStream().transferTo(client.getOutputStream());
            } catch (IOException e) {
            }
        }).start();
        OwnHttpURLConnection.useProxy = true;
        OwnHttpURLConnection.proxyHost = "127.0.0.1";
        OwnHttpURLConnection.proxyPort = tunnel.getLocalPort();
        try {
            assertEquals("secret page", new String(read(url(spec).openStream())));
            // The request line must name the target host and port, not a path.
            assertEquals("CONNECT 127.0.0.1:" + secureServer.getAddress().getPort() + " HTTP/1.0", lastRequest);
        } finally {
            OwnHttpURLConnection.useProxy = false;
            tunnel.close();
        }
    }

    static OwnHttpURLConnection cached(String spec) throws IOException {
        // Caching is off unless asked for, so the cache tests use this helper.
        OwnHttpURLConnection uc = (OwnHttpURLConnection)url(spec).openConnection();
        uc.setUseCaches(true);
        return uc;
    }

    @Test
    public void truncatedBodyIsResumed() throws Exception {
        // The cache root selects the cache directory; tests that use different roots do not share
        // files.
        OwnHttpURLConnection.cacheRoot = cacheDir.getPath() + "/http/";
        int before = truncations;
        OwnHttpURLConnection uc = cached(base() + "/truncated");
        byte[] body = read(uc.getInputStream());
        assertEquals(100, body.length);
        for (int i = 0; i < body.length; i++) assertEquals(i, body[i]);
        // Exactly one reply was cut short; the rest came through a Range request, which never
        // reaches the truncating branch.
        assertEquals(before + 1, truncations);
        // The finished cache file holds all 100 bytes and is no longer marked offline.
        assertEquals(100, uc.cacheFile.length());
        assertTrue(!uc.cacheFile.isOffline());
    }

    @Test
    public void partialCacheFileIsCompleted() throws Exception {
        OwnHttpURLConnection.cacheRoot = cacheDir.getPath() + "/partial/";
        OwnHttpURLConnection uc = cached(base() + "/truncated");
        uc.checkCacheFile(OwnHttpURLConnection.cacheRoot, 80);
        byte[] start = new byte[50];
        for (int i = 0; i < start.length; i++) start[i] = (byte)i;
        // Leaves a cache file with the first 50 bytes, marked offline as incomplete.
        Files.write(uc.cacheFile.toPath(), start);
        uc.cacheFile.setOffline();
        int before = truncations;
        uc = cached(base() + "/truncated");
        byte[] body = read(uc.getInputStream());
        assertEquals(100, body.length);
        for (int i = 0; i < body.length; i++) assertEquals(i, body[i]);
        // The count is unchanged, so only the missing bytes were fetched with a Range request, yet
        // the caller sees 200 for the whole body.
        assertEquals(before, truncations);
        assertEquals(200, uc.getResponseCode());
        assertEquals(100, uc.cacheFile.length());
        assertTrue(!uc.cacheFile.isOffline());
    }

    @Test
    public void partialCacheFileIsReadFromTheRangeStart() throws Exception {
        OwnHttpURLConnection.cacheRoot = cacheDir.getPath() + "/range/";
        OwnHttpURLConnection uc = cached(base() + "/truncated");
        // A ranged first request, after which the cache file is replaced by 50 bytes marked
        // offline.
        uc.setRequestProperty("Range", "bytes=50-");
        uc.getInputStream();
        byte[] start = new byte[50];
        for (int i = 0; i < start.length; i++) start[i] = (byte)i;
        Files.write(uc.cacheFile.toPath(), start);
        uc.cacheFile.setOffline();
        // Reading starts at offset 20, so the stream must give 80 bytes valued 20 to 99, taking 20
        // to 49 from the file and the rest from the server.
        uc.rangeStart = 20;
        byte[] body = read(new CacheFillingInputStream(uc));
        assertEquals(80, body.length);
        for (int i = 0; i < body.length; i++) assertEquals(20 + i, body[i]);
    }

    @Test
    public void byteReadAfterAResumedTransfer() throws Exception {
        int before = truncations;
        OwnHttpURLConnection uc = (OwnHttpURLConnection)url(base() + "/truncated").openConnection();
        uc.getInputStream();
        InputStream in = new CacheFillingInputStream(uc);
        // The skip crosses the 50 bytes of the first reply, so reads 50 and 51 come from the
        // resumed transfer.
        assertEquals(50, in.skip(50));
        assertEquals(50, in.read());
        assertEquals(51, in.read());
        assertEquals(before + 1, truncations);
    }

    @Test(timeout = 10000)
    public void brokenBodyOfUnknownLengthEndsWithAnError() throws Exception {
        OwnHttpURLConnection uc = (OwnHttpURLConnection)url(base() + "/broken").openConnection();
        uc.getInputStream();
        try {
            // A body of unknown length cannot be resumed by range, so reading it must fail with an
            // IOException, not return the 4 bytes as the whole body; the timeout catches endless
            // retrying.
            read(new CacheFillingInputStream(uc));
            fail("broken body read as whole");
        } catch (IOException e) {
        }
    }

    @Test
    public void cacheFillOfABrokenBodyOfUnknownLengthEnds() throws Exception {
        OwnHttpURLConnection.cacheRoot = cacheDir.getPath() + "/broken/";
        int before = breaks;
        cached(base() + "/broken").getInputStream();
        // one retry after the 4 bytes, then numberOfRepeats without progress
        int expected = before + 2 + OwnURLConnection.numberOfRepeats;
        // Polls for up to 10 s, then waits one more second so any extra retry beyond the expected
        // count would show.
        for (int i = 0; i < 100 && breaks < expected; i++) Thread.sleep(100);
        Thread.sleep(1000);
        assertEquals(expected, breaks);
    }

    @Test
    public void notModifiedIsServedFromCache() throws Exception {
        OwnHttpURLConnection.cacheRoot = cacheDir.getPath() + "/http/";
        // An interval of 0 makes the second open revalidate with If-Modified-Since.
        OwnHttpURLConnection.cacheRefreshingInterval = 0;
        assertEquals(PAGE, new String(read(cached(base() + "/page").getInputStream())));
        int before = notModified;
        OwnHttpURLConnection uc = cached(base() + "/page");
        assertEquals(PAGE, new String(read(uc.getInputStream())));
        assertEquals(before + 1, notModified);
        assertTrue(uc.cached);
        // The 304 is hidden: the body comes from the cache and the code is 200.
        assertEquals(200, uc.getResponseCode());
    }

    /**
     * A raw server answering once with the given reply.
     */
    static int rawServer(String reply) throws IOException {
        // Backlog 1 and a single accept: the server answers one connection, waits 200 ms, and
        // closes. The port is returned before the accept happens.
        ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                s.getOutputStream().write(reply.getBytes());
                s.getOutputStream().flush();
                Thread.sleep(200);
                ss.close();
            } catch (Exception e) {
            }
        }).start();
        return ss.getLocalPort();
    }

    @Test
    public void headerLineWithoutColon() throws Exception {
        // A header line without a colon must make reading fail with an IOException.
        int port = rawServer("HTTP/1.1 200 OK\r\nBroken header line\r\nContent-Length: 2\r\n\r\nok");
        try {
            read(url("http://127.0.0.1:" + port + "/").openStream());
            fail("malformed header accepted");
        } catch (IOException e) {
        }
    }

    @Test(expected = java.net.ConnectException.class)
    public void connectionRefused() throws Exception {
        // Binds and closes a socket to get a port with nothing listening, so the connection must
        // be refused.
        ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = ss.getLocalPort();
        ss.close();
        url("http://127.0.0.1:" + port + "/").openStream();
    }
}
