/*
 * Runs the ftp: URL connection and OwnFtpClient against an Apache FtpServer that is started once
 * for the class on a loopback port chosen by the system. The server has one home directory,
 * holding pub/a.txt, for the user "user" (password "secret", write permission) and for
 * "anonymous". URLs are built by the helpers anonymous and named using the port read after
 * startup, so start must run first. Further tests cover byte ranges, a 2 GiB file, failed
 * transfers on a kept control connection, the block mode streams, VMS listing parsing, HTML
 * directory listings and uploads.
 */
package FI.zentebex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The ftp: scheme against an Apache FtpServer on loopback: a user with a password and anonymous
 * login, passive data connections only.
 */
public class OwnFtpURLConnectionTest {

    /**
     * Set in start and shared by all tests; port is the listener's real port, known only after the
     * server is running.
     */
    static FtpServer server;
    static File root;
    public static int port;

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("ftp").toFile();
        new File(root, "pub").mkdir();
        Files.write(new File(root, "pub/a.txt").toPath(), "0123456789".getBytes());
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // Only passive data connections are accepted, so the client must use PASV and not PORT.
        data.setActiveEnabled(false);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for (String name : new String[] {"user", "anonymous"}) {
            BaseUser user = new BaseUser();
            user.setName(name);
            // The anonymous user gets an empty password, so any password given for anonymous login
            // is accepted.
            user.setPassword(name.equals("user") ? "secret" : "");
            user.setHomeDirectory(root.getPath());
            // Only "user" gets WritePermission, so uploads work only with the named login.
            if (name.equals("user")) user.setAuthorities(Collections.singletonList(new WritePermission()));
            users.save(user);
        }
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        // The cast is needed to reach the listener, whose bound port differs from the 0 given to
        // it.
        port = ((DefaultFtpServer)server).getListener("default").getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }


    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        in.close();
        return out.toString("ISO-8859-1");
    }

    /**
     * The URL has no user info, so the connection logs in as anonymous.
     */
    static URL anonymous(String path) throws IOException {
        return new URL(null, "ftp://127.0.0.1:" + port + path, W3Factory.instance.createURLStreamHandler("ftp"));
    }

    static URL named(String password, String path) throws IOException {
        return new URL(null, "ftp://user:" + password + "@127.0.0.1:" + port + path, W3Factory.instance.createURLStreamHandler("ftp"));
    }

    @Test
    public void downloadAndResume() throws Exception {
        OwnFtpURLConnection uc = (OwnFtpURLConnection)anonymous("/pub/a.txt").openConnection();
        assertEquals("0123456789", read(uc.getInputStream()));
        assertEquals(10, uc.getContentLength());
        assertEquals("text/plain", uc.getContentType());
        uc = (OwnFtpURLConnection)anonymous("/pub/a.txt").openConnection();
        // "bytes=4-" asks for everything from offset 4, so "0123456789" yields "456789" and the
        // response code is 206 (partial content).
        uc.setRequestProperty("Range", "bytes=4-");
        assertEquals("456789", read(uc.getInputStream()));
        assertEquals(206, uc.getResponseCode());
    }

    @Test
    public void fileOf2GbWithoutContentLength() throws Exception {
        File big = new File(root, "big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 1L << 31 is 2147483648 bytes, one more than Integer.MAX_VALUE. Setting the length
            // leaves the contents zero, so the first byte read is 0.
            file.setLength(1L << 31);
        }
        OwnFtpURLConnection uc = (OwnFtpURLConnection)anonymous("/big.bin").openConnection();
        InputStream in = uc.getInputStream();
        assertEquals(0, in.read());
        // The size does not fit the int of getContentLength, so -1 is expected.
        assertEquals(-1, uc.getContentLength());
        in.close();
        big.delete();
    }

    @Test
    public void missingFileKeepsPassiveMode() throws Exception {
        OwnFtpClient client = new OwnFtpClient("127.0.0.1", port);
        client.login("anonymous", "a@b");
        try {
            // The file does not exist, so get must throw FileNotFoundException.
            client.get("pub/none.txt");
            fail();
        } catch (FileNotFoundException e) {
        }
        // The same client must still download after the failure, which needs the control
        // connection and its passive setting to stay usable.
        assertEquals("0123456789", read(client.get("pub/a.txt")));
        client.closeServer();
    }

    @Test
    public void blockModeDownloadLeavesOutTheHeaders() throws Exception {
        // Each block starts with a descriptor byte and a two-byte big-endian count: {0,0,3}
        // carries "abc", and {64,0,2} carries "de" with the end-of-file flag 64.
        byte[] blocks = {0, 0, 3, 'a', 'b', 'c', 64, 0, 2, 'd', 'e'};
        assertEquals("abcde", read(new BufferedInputStream(new OwnFtpClient().new BlockInputStream(new ByteArrayInputStream(blocks)))));
    }

    @Test
    public void blockModeUploadEndsWithTheEofBlock() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new BufferedOutputStream(new OwnFtpClient().new BlockOutputStream(bytes));
        out.write("abc".getBytes());
        out.close();
        // "abc" goes out in one data block {0,0,3,...}, and close adds an empty block {64,0,0}
        // flagged end of file.
        assertArrayEquals(new byte[] {0, 0, 3, 'a', 'b', 'c', 64, 0, 0}, bytes.toByteArray());
    }

    @Test
    public void vmsListingShowsOnlyTheKindAsked() throws Exception {
        // The listing has one file, A.TXT, and one directory, SUB.DIR, so asking for either kind
        // alone must count 1.
        String vms = "\nDirectory DISK:[PUB]\n\nA.TXT;1  4  12-JAN-2000 10:20:30.00  [PUB]  (RWED,RWED,,)\n" +
            "SUB.DIR;1  1  12-JAN-2000 10:20:30.00  [PUB]  (RWED,RWED,,)\n\n";
        for (int kind : new int[] {OwnFtpURLConnection.DIRS, OwnFtpURLConnection.FILES}) {
            assertEquals(1, OwnFtpURLConnection.parse(new ByteArrayInputStream(vms.getBytes()), new ByteArrayOutputStream(), null, "",
                null, "ISO-8859-1", null, true, false, kind, null));
        }
    }

    @Test
    public void directoryListing() throws Exception {
        OwnFtpURLConnection uc = (OwnFtpURLConnection)anonymous("/pub/").openConnection();
        String listing = read(uc.getInputStream());
        assertEquals("text/html", uc.getContentType());
        assertTrue(listing, listing.contains("a.txt</a>"));
        // Only a.txt (10 bytes) is in pub when this runs, which gives "1 files, 10 bytes".
        assertTrue(listing, listing.contains("1 files, 10 bytes"));
    }

    @Test
    public void uploadWithNamedLogin() throws Exception {
        // The %20 in the path is decoded, so the server gets the name "up load.txt".
        OwnFtpURLConnection uc = (OwnFtpURLConnection)named("secret", "/pub/up%20load.txt").openConnection();
        OutputStream out = uc.getOutputStream();
        out.write("uploaded".getBytes());
        out.close();
        // An upload has no response body, so getInputStream returns null and the code is 204.
        assertEquals(null, uc.getInputStream());
        assertEquals(204, uc.getResponseCode());
        // The server stores the file when the data connection has ended.
        File file = new File(root, "pub/up load.txt");
        // Polls every 100 ms for up to 5 s until the file reaches the 8 bytes of "uploaded".
        for (int i = 0; i < 50 && file.length() < 8; i++) Thread.sleep(100);
        assertEquals("uploaded", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void wrongPasswordFallsBackToAnonymous() throws Exception {
        // The login as "user" fails, and the read still succeeds because the connection retries as
        // anonymous, which can read the same tree.
        OwnFtpURLConnection uc = (OwnFtpURLConnection)named("wrong", "/pub/a.txt").openConnection();
        assertEquals("0123456789", read(uc.getInputStream()));
    }
}
