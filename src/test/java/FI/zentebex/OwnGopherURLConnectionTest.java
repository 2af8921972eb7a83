/*
 * Checks the gopher: URL connection against the GopherServer of stubs, started once on a free port
 * over a temporary directory holding a.txt and sub/b.txt. Menus and search results come back as
 * HTML whose links have the form base + type + "/" + selector + "?" + name. Text items come back
 * as raw bytes.
 */
package FI.zentebex;

import FI.zentebex.stubs.GopherServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The gopher: scheme against the stand-in server of stubs/.
 */
public class OwnGopherURLConnectionTest {

    /**
     * The root URL of the server, including the port chosen at startup; start must run before any
     * test.
     */
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        File root = Files.createTempDirectory("gopher").toFile();
        // The line starting with a period checks that text is delivered unchanged, with no line
        // dropped or altered.
        Files.write(new File(root, "a.txt").toPath(), "first\n.dot line\n".getBytes());
        new File(root, "sub").mkdir();
        Files.write(new File(root, "sub/b.txt").toPath(), "second\n".getBytes());
        GopherServer server = new GopherServer(0, root);
        server.start();
        base = "gopher://127.0.0.1:" + server.getPort() + "/";
    }

    /**
     * Each call opens a new connection through W3Factory's gopher handler and reads the whole
     * response as ISO-8859-1.
     */
    static String read(String spec) throws IOException {
        URLConnection uc = new URL(null, spec, W3Factory.instance.createURLStreamHandler("gopher")).openConnection();
        InputStream in = uc.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        in.close();
        return out.toString("ISO-8859-1");
    }

    @Test
    public void menuAsHtml() throws Exception {
        String menu = read(base);
        assertTrue(menu, menu.contains("<a href=\"" + base + "0/a.txt?a.txt\">a.txt</a>"));
        // A directory item has type 1, and its name "sub/" is percent-encoded as "sub%2F" in the
        // query.
        assertTrue(menu, menu.contains("<a href=\"" + base + "1/sub?sub%2F\">sub/</a>"));
    }

    @Test
    public void textFile() throws Exception {
        assertEquals("first\n.dot line\n", read(base + "0/a.txt?a.txt"));
    }

    @Test
    public void searchItem() throws Exception {
        // Item type 7 with no query gives a search form, marked by isindex.
        assertTrue(read(base + "7/").contains("<isindex>"));
        // Searching for "b.txt" must find the file in the subdirectory and link it as a text item
        // of type 0.
        String result = read(base + "7/?b.txt");
        assertTrue(result, result.contains("<a href=\"" + base + "0/sub/b.txt?b.txt\">b.txt</a>"));
    }
}
