/*
 * Gives the other server tests their shared helpers. dataDirectory writes a temporary tree, start
 * writes an options file beside it and launches a W3Server on a free loopback port, and request
 * and response speak raw HTTP over a socket, reading the answer into a map. This class's own tests
 * share the static server, port and data set up in start. The class teardown checks that the
 * server thread ended, left W3Server.servers, and destroyed its servlets.
 */
package FI.zentebex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts a server from a temporary data directory and talks HTTP to it over sockets.
 */
public class W3ServerTest {

    static W3Server server;
    static int port;
    static File data;

    public static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("8859_1"));
        out.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        // Maps *.txt to text/plain and any other name to octet-stream. It also sets up a counter
        // servlet with an initial value of 7, and makes /visitors a virtual path for /counter.
        data = dataDirectory("documents/hello.txt", "Hello, world\n",
            "mime_types", "\"text/plain\"=txt\n\"application/octet-stream\"=*\n",
            "servlets", "counter FI.zentebex.server.CounterFilter\n\tinitial=\"7\"\n",
            "virtual_paths", "/visitors /counter\n",
            // what the proxy caches (ProxyTest)
            "ftp_cache_paths", "ftp://*\n", "gopher_cache_paths", "gopher://*\n", "http_cache_paths", "http://*\n");
        // The cache root is a sibling of the data directory. Backslashes become slashes so that
        // Windows paths read the same in the options file.
        server = start(data, "logLevel=2\ncacheRoot=" + new File(data.getParentFile(), "cache").getPath().replace('\\', '/') + "\n");
        port = server.port;
    }

    /**
     * A new data directory holding documents/ and the given files: name, text, name, text ...
     */
    public static File dataDirectory(String... files) throws Exception {
        // The data directory is a child of a fresh temp directory, so the options file and the
        // cache can sit beside it in the parent.
        File data = new File(Files.createTempDirectory("w3server").toFile(), "data");
        new File(data, "documents").mkdirs();
        // Arguments come in name/text pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(data, files[i]);
            // Creates parent folders for nested names such as documents/private/secret.txt.
            file.getParentFile().mkdirs();
            write(file, files[i + 1]);
        }
        return data;
    }

    static W3Server start(File data) throws Exception {
        return start(data, "logLevel=2\n");
    }

    /**
     * Starts a server on a free port from a data directory, with its options file beside it.
     */
    public static W3Server start(File data, String options) throws Exception {
        // Port 0 lets the system choose an unused port. The socket is closed again so the server
        // can bind that number itself.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        File file = new File(data.getParentFile(), "options");
        // Port and dataDirectory come first, and the caller's options are appended after them.
        write(file, "port=" + port + "\ndataDirectory=" + data.getPath().replace('\\', '/') + "\n" + options);
        return new W3Server(new String[] {"hostName=127.0.0.1"}, file.getPath());
    }

    @AfterClass
    public static void end() throws Exception {
        W3Server.shutdown();
        server.join(10000);
        assertFalse(server.isAlive());
        assertFalse(W3Server.servers.containsKey(port));
        // the servlets were destroyed: the counter saved its value
        assertTrue(new File(data, "counter_value").exists());
    }

    /**
     * Reads one response: the status line under "", headers by lower-case name (folded lines joined),
     * the body under "body" (Content-Length bytes, or up to the end of the stream).
     */
    public static Map<String, String> response(InputStream in) throws Exception {
        Map<String, String> headers = new TreeMap<String, String>();
        String name = null;
        while (true) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // Reads one line a byte at a time up to LF, dropping every CR. End of stream also ends
            // the line, so a closed connection yields an empty line and stops the header loop.
            for (int c; (c = in.read()) != '\n' && c != -1; ) if (c != '\r') line.write(c);
            String text = line.toString("8859_1");
            if (text.equals("")) break;
            // The first non-empty line is the status line. A line starting with whitespace
            // continues the previous header. A repeated header name replaces the earlier value.
            if (headers.isEmpty()) headers.put("", text);
            else if (Character.isWhitespace(text.charAt(0))) headers.put(name, headers.get(name) + " " + text.trim());
            else headers.put(name = text.substring(0, text.indexOf(':')).toLowerCase(), text.substring(text.indexOf(':') + 1).trim());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String length = headers.get("content-length");
        // With no Content-Length the body runs to end of stream, so such requests must end the
        // connection, as HTTP/1.0 or Connection: close do. With a length, exactly that many bytes
        // are read, which leaves a kept-alive stream at the next response.
        for (int n = length != null ? Integer.parseInt(length) : Integer.MAX_VALUE, c; n > 0 && (c = in.read()) != -1; n--)
            body.write(c);
        // A header named body would be overwritten here by the body itself.
        headers.put("body", body.toString("8859_1"));
        return headers;
    }

    static Map<String, String> request(String request) throws Exception {
        return request(port, request);
    }

    public static Map<String, String> request(int port, String request) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            // A ten-second read timeout makes a silent server fail the test instead of blocking
            // it.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes("8859_1"));
            return response(socket.getInputStream());
        } finally {
            socket.close();
        }
    }

    @Test
    public void getGivesTheFileWithItsTypeLengthAndDate() throws Exception {
        Map<String, String> response = request("GET /hello.txt HTTP/1.0\r\n\r\n");
        // The server may answer HTTP/1.0 or 1.1, so only the major version is fixed.
        assertTrue(response.get(""), response.get("").matches("HTTP/1\\.[01] 200 .*"));
        assertEquals("text/plain", response.get("content-type"));
        assertEquals("13", response.get("content-length"));
        assertTrue(response.containsKey("last-modified"));
        assertEquals("Hello, world\n", response.get("body"));
    }

    @Test
    public void ifModifiedSinceTheFileDateGivesNotModified() throws Exception {
        // Uses the server's own Last-Modified value, so the dates compare equal without any clock
        // arithmetic.
        String date = request("GET /hello.txt HTTP/1.0\r\n\r\n").get("last-modified");
        Map<String, String> response = request("GET /hello.txt HTTP/1.0\r\nIf-Modified-Since: " + date + "\r\n\r\n");
        assertTrue(response.get(""), response.get("").matches("HTTP/1\\.[01] 304 .*"));
        assertEquals("", response.get("body"));
    }

    @Test
    public void malformedRequestLineGivesBadRequest() throws Exception {
        assertTrue(request("NONSENSE\r\n\r\n").get("").matches("HTTP/1\\.[01] 400 .*"));
    }

    @Test
    public void virtualPathIsResolvedBeforeTheServletMapping() throws Exception {
        // The virtual path /visitors is rewritten to /counter, which the servlets file maps to the
        // counter servlet.
        Map<String, String> response = request("GET /visitors HTTP/1.0\r\n\r\n");
        assertTrue(response.get(""), response.get("").matches("HTTP/1\\.[01] 200 .*"));
        // the initial count 7 of the servlets file, and this visit
        assertTrue(response.get("body"), response.get("body").startsWith("8 visitors since"));
    }

    @Test
    public void secondRequestOnAKeptAliveConnectionIsServed() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // The first request has no Connection: close, so the connection stays open. response
            // stops after Content-Length bytes, which leaves the stream at the start of the second
            // answer.
            out.write("GET /hello.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("8859_1"));
            assertEquals("Hello, world\n", response(in).get("body"));
            // Only the second request closes the connection.
            out.write("GET /hello.txt HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes("8859_1"));
            Map<String, String> response = response(in);
            assertTrue(response.get(""), response.get("").matches("HTTP/1\\.1 200 .*"));
            assertEquals("Hello, world\n", response.get("body"));
        } finally {
            socket.close();
        }
    }
}
