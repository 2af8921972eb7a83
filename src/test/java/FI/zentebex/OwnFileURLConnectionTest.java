/*
 * Checks the program's own file: handler and its resource: handler, with no server involved. The
 * first test writes a file in a new temporary directory and reads it back with its content type
 * and length. It then creates a second file through a connection's output stream and lists the
 * directory, expecting HTML that names both files. The second test reads a properties file from
 * the class path through a resource: URL made by W3Factory.
 */
package FI.zentebex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The file: and resource: schemes.
 */
public class OwnFileURLConnectionTest {

    /**
     * Reads the stream to its end and closes it. ISO-8859-1 maps each byte to one char, so the
     * bytes come back unchanged as a string.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        in.close();
        return out.toString("ISO-8859-1");
    }

    static URL file(File f) throws IOException {
        // A directory gets a trailing slash, so "dir" becomes "file:dir/". The handler is given
        // directly, so no stream handler factory has to be installed for the test.
        return new URL(null, "file:" + f.getPath() + (f.isDirectory() ? "/" : ""), new FI.zentebex.protocol.file.Handler());
    }

    @Test
    public void readListAndWriteFiles() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
        URLConnection uc = file(new File(dir, "a.txt")).openConnection();
        assertEquals("hello", read(uc.getInputStream()));
        assertEquals("text/plain", uc.getContentType());
        assertEquals(5, uc.getContentLength());

        OutputStream out = file(new File(dir, "b.txt")).openConnection().getOutputStream();
        out.write("written".getBytes());
        out.close();
        assertEquals("written", new String(Files.readAllBytes(new File(dir, "b.txt").toPath())));

        // The directory now holds a.txt and b.txt, the one written through the output stream
        // above.
        uc = file(dir).openConnection();
        String listing = read(uc.getInputStream());
        assertEquals("text/html", uc.getContentType());
        assertTrue(listing, listing.contains("a.txt</a>") && listing.contains("b.txt</a>"));
        // The count of 2 includes b.txt, so the upload must be finished and closed before the
        // listing is made.
        assertTrue(listing, listing.contains("2 files"));
    }

    @Test
    public void readResource() throws Exception {
        // W3Factory supplies the handler by scheme name, as the other scheme tests do.
        URL url = new URL(null, "resource:/FI/zentebex/resources/Messages.properties",
                          W3Factory.instance.createURLStreamHandler("resource"));
        assertTrue(read(url.openStream()).contains("directoryOfFile="));
    }
}
