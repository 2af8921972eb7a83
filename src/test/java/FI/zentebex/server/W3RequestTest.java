package FI.zentebex.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of W3Request and its response, through a running server: the chunked
 * request body of a logged-in user and byte ranges.
 */
public class W3RequestTest {

    static W3Server server;
    static File documents;
    /**
     * The user and password here are the first and last fields of the users file line written in
     * start. The trailing CRLF lets the line be spliced between other header lines of a request.
     */
    static String credentials = "Authorization: Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes()) + "\r\n";

    @BeforeClass
    public static void start() throws Exception {
        File data = W3ServerTest.dataDirectory("documents/hello.txt", "Hello, world\n", "documents/private/secret.txt", "Secret\n",
            "mime_types", "\"text/plain\"=txt\n", "domains", "users=/private/*\n", "users", "alice:alice:users:secret\n");
        documents = new File(data, "documents");
        server = W3ServerTest.start(data);
    }

    @AfterClass
    public static void end() throws Exception {
        W3Server.shutdown();
        // Waits at most ten seconds for the server thread to end, so a server that hangs cannot
        // block the build.
        server.join(10000);
    }

    static Map<String, String> request(String request) throws Exception {
        return W3ServerTest.request(server.port, request);
    }

    @Test
    public void chunkedBodyPutByALoggedInUserIsStored() throws Exception {
        // The chunk sizes are hex. 6 covers "Chunk " with its trailing space, and 4 covers "body"
        // after the extension ;x=y, which must be skipped. The zero chunk and the empty line end
        // the body, so the decoded body is "Chunk body".
        Map<String, String> response = request("PUT /private/new.txt HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
            + credentials + "Transfer-Encoding: chunked\r\n\r\n6\r\nChunk \r\n4;x=y\r\nbody\r\n0\r\n\r\n");
        assertEquals("HTTP/1.1 204 No Content", response.get(""));
        assertEquals("Chunk body", new String(Files.readAllBytes(new File(documents, "private/new.txt").toPath()), "8859_1"));
    }

    @Test
    public void rangesGivePartialContent() throws Exception {
        Map<String, String> response = request("GET /hello.txt HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nRange: bytes=7-11\r\n\r\n");
        assertEquals("HTTP/1.1 206 Partial Content", response.get(""));
        // hello.txt is the 13 bytes "Hello, world\n", and ranges are inclusive. Bytes 7 to 11 are
        // the five characters "world".
        assertEquals("bytes 7-11/13", response.get("content-range"));
        assertEquals("world", response.get("body"));
        // The suffix range -2 means the last two bytes, 11-12 of 13, which are "d\n". Two ranges
        // turn the answer into a multipart body, with each part carrying its own type and range.
        response = request("GET /hello.txt HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nRange: bytes=0-1,-2\r\n\r\n");
        assertEquals("multipart/byteranges; boundary=W3ByteRanges", response.get("content-type"));
        assertEquals("\r\n--W3ByteRanges\r\nContent-Type: text/plain\r\nContent-Range: bytes 0-1/13\r\n\r\nHe"
            + "\r\n--W3ByteRanges\r\nContent-Type: text/plain\r\nContent-Range: bytes 11-12/13\r\n\r\nd\n"
            + "\r\n--W3ByteRanges--\r\n", response.get("body"));
        response = request("GET /hello.txt HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nRange: bytes=20-\r\n\r\n");
        assertEquals("HTTP/1.1 416 Requested Range Not Satisfiable", response.get(""));
        assertEquals("bytes */13", response.get("content-range"));
        assertEquals("", response.get("body"));
    }
}
