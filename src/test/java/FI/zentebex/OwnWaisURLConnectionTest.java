/*
 * Tests reading wais: URLs through the handler that W3Factory gives for that scheme, against a
 * WaisServer serving a temporary directory. start builds a "news" database of two text files,
 * starts the server on a free port and stores its base URL in base, which every test builds on.
 * read opens one URL and returns all of its bytes as text. The tests check the HTML listing a
 * search returns and the raw bytes of a fetched document.
 */
package FI.zentebex;

import FI.zentebex.stubs.WaisServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The wais: scheme against the stand-in server of stubs/.
 */
public class OwnWaisURLConnectionTest {

    static String base;

    @BeforeClass
    public static void start() throws Exception {
        File root = Files.createTempDirectory("wais").toFile();
        new File(root, "news").mkdir();
        Files.write(new File(root, "news/a.txt").toPath(), "Apples today\napples and pears\n".getBytes());
        Files.write(new File(root, "news/b.txt").toPath(), "Pears only\n".getBytes());
        // Port 0 lets the system choose a free port, which getPort reads back for base.
        WaisServer server = new WaisServer(0, root);
        server.start();
        base = "wais://127.0.0.1:" + server.getPort() + "/";
    }

    static String read(String spec) throws IOException {
        // Passing the handler to the URL constructor makes the wais: scheme usable without
        // registering it with the JVM; otherwise new URL would throw MalformedURLException for an
        // unknown protocol.
        InputStream in = new URL(null, spec, W3Factory.instance.createURLStreamHandler("wais")).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        // Copies until read returns -1 at end of stream.
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        in.close();
        // ISO-8859-1 maps each byte to exactly one char, so the returned text matches the bytes
        // one to one.
        return out.toString("ISO-8859-1");
    }

    @Test
    public void searchListing() throws Exception {
        // Only a.txt contains "apples", so the count is 1. Its link is relative to the database,
        // news/TEXT/a.txt, and its first line appears as a cell.
        String listing = read(base + "news?apples");
        assertTrue(listing, listing.contains("<tr><th>Result count</th><td>1</td></tr>"));
        assertTrue(listing, listing.contains("<a href=\"news/TEXT/a.txt\">Document 1</a>"));
        assertTrue(listing, listing.contains("<td>Apples today</td>"));
        assertTrue(listing, !listing.contains("b.txt"));
    }

    @Test
    public void seedWordsAreShownAsText() throws Exception {
        // %3C decodes to '<', which the listing must escape as &lt;.
        String listing = read(base + "news?a%3Cb");
        assertTrue(listing, listing.contains("with seed words a&lt;b</h2>"));
    }

    /**
     * A length of 128 (seed words) and a maximum of 256 documents are written whole.
     */
    @Test
    public void numbersOfTheRequestAreWrittenWhole() throws Exception {
        // "apples" (6) plus 61 × "+x" (122) gives seed words of 6 + 122 = 128 characters, and the
        // result must still be a.txt alone.
        String listing = read(base + "news?apples" + "+x".repeat(61));
        assertTrue(listing, listing.contains("<tr><th>Result count</th><td>1</td></tr>") && !listing.contains("b.txt"));
        // The /256 segment asks for at most 256 documents. Both files contain "pears", so the
        // count is 2.
        listing = read(base + "news/256?pears");
        assertTrue(listing, listing.contains("<tr><th>Result count</th><td>2</td></tr>"));
    }

    @Test
    public void cappedListingLinksDocuments() throws Exception {
        // From news/5 the link TEXT/a.txt resolves to news/TEXT/a.txt, the same document as the
        // uncapped listing's link.
        String listing = read(base + "news/5?apples");
        assertTrue(listing, listing.contains("<a href=\"TEXT/a.txt\">Document 1</a>"));
    }

    @Test
    public void document() throws Exception {
        // A document path returns the file's bytes unchanged.
        assertEquals("Pears only\n", read(base + "news/TEXT/b.txt"));
    }
}
