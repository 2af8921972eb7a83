/*
 * Runs one server with the W3Manager servlet at /manager and drives it as a remote tool does:
 * command sends a PUT whose body is an object stream of the port, the command name and a
 * parameter, then raw file bytes, and reads back a boolean followed by a result object or raw
 * bytes. Tests change users, domains, servlets, cache paths, virtual paths, mime types, data files
 * and parameters, then check both the live server's answers and the files saved in the data
 * directory. The server and its data directory are shared, so saved files carry between tests. end
 * stops the server through the stop command, which is refused until a stop_really file exists.
 */
package FI.zentebex.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote administration: W3Manager's commands sent as a tool sends them, a PUT whose body is the
 * serialized port, command and parameter, answered by a boolean and the result or the reason.
 */
public class W3ManagerTest {

    /**
     * Stopped in end through the manager's own stop command.
     */
    static W3Server server;
    static File data;

    @BeforeClass
    public static void start() throws Exception {
        // The data directory sits inside a temporary parent because the parameters test writes the
        // options file into that parent.
        data = new File(Files.createTempDirectory("w3manager").toFile(), "data");
        File documents = new File(data, "documents");
        documents.mkdirs();
        W3ServerTest.write(new File(documents, "hello.txt"), "Hello\n");
        W3ServerTest.write(new File(documents, "start.html"), "Start\n");
        // the shipped types, with the servlets of their steps
        Files.copy(new File("settings/data/mime_types").toPath(), new File(data, "mime_types").toPath());
        // The first entry is manager, which the servlet iteration test expects first; the others
        // serve the steps of the copied mime types.
        W3ServerTest.write(new File(data, "servlets"), "manager FI.zentebex.server.W3Manager\nssi FI.zentebex.server.SSIServlet\n"
            + "plain FI.zentebex.server.Plain2Html\nenriched FI.zentebex.server.Enriched2Html\nimagemap FI.zentebex.server.ImageMapServlet\n"
            + "search FI.zentebex.server.SearchFilter\nhtml2wml FI.zentebex.cellular.Html2Wml\nhtml2ttml FI.zentebex.cellular.Html2Ttml\n");
        // The single http cache path that the path test lists first and then drops.
        W3ServerTest.write(new File(data, "http_cache_paths"), "http://a.invalid/*\n");
        server = W3ServerTest.start(data, "logLevel=2\n");
    }

    @AfterClass
    public static void end() throws Exception {
        try {
            // The first stop is refused with false and the server keeps running.
            assertEquals(false, command("stop server", null)[0]);
            assertTrue(server.isAlive());
            // Once stop_really exists the same command succeeds, and the join waits up to 10
            // seconds for the thread to end.
            new File(data, "stop_really").createNewFile();
            assertEquals("Server stopped", command("stop server", null)[1]);
            server.join(10000);
            assertFalse(server.isAlive());
        } finally {
            // Runs even when an assert above fails, so the server and the static conversion steps
            // do not outlive this class.
            W3Server.shutdown();
            W3Server.filters.clear();
        }
    }

    /**
     * Sends a command, and the bytes of a file after it.
     * @return the boolean answer, and the result, the reason, or the bytes that follow
     */
    static Object[] command(String command, Object parameter, byte... file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + server.port + "/manager").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        ObjectOutputStream oout = new ObjectOutputStream(out);
        // The manager reads the port first; here it is the server's own port.
        oout.writeInt(server.port);
        oout.writeObject(command);
        oout.writeObject(parameter);
        // Flushes the object stream so its buffered data comes before the raw file bytes written
        // to the underlying stream.
        oout.flush();
        // With no file argument the vararg array is empty and nothing is written.
        out.write(file);
        out.close();
        // Refused commands also come back as 200; success or refusal is only in the boolean.
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        ObjectInputStream oin = new ObjectInputStream(in);
        boolean ok = oin.readBoolean();
        // A successful data file command, write as well as read since both end with "data file",
        // is followed by raw bytes read one at a time to the end of the stream rather than by an
        // object.
        if (command.endsWith("data file") && ok) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1; ) bytes.write(c);
            return new Object[] {ok, bytes.toByteArray()};
        }
        return new Object[] {ok, oin.readObject()};
    }

    static String get(String path) throws Exception {
        // Only the status line is returned.
        return W3ServerTest.request(server.port, "GET " + path + " HTTP/1.0\r\n\r\n").get("");
    }

    /**
     * ISO 8859-1 keeps each byte of the file as one char.
     */
    static String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(data, name).toPath()), "8859_1");
    }

    @Test
    public void usersAreSavedSearchedListedAndRemoved() throws Exception {
        // A user is name, password, groups and full name; the users file line comes out as
        // name:full name:groups:password.
        assertEquals("User saved", command("save user", new String[] {"alice", "secret", "users", "alice"})[1]);
        assertEquals("User saved", command("save user", new String[] {"bob", "pw", "users,staff", "robert"})[1]);
        assertArrayEquals(new String[] {"bob", "pw", "users,staff", "robert"}, (Object[])command("search user", "bob")[1]);
        assertEquals("alice", ((Object[])command("first user", null)[1])[0]);
        assertEquals("bob", ((Object[])command("next user", null)[1])[0]);
        // Asking for the next user after the last gives false.
        assertEquals(false, command("next user", null)[0]);
        assertEquals("User removed", command("remove user", "alice")[1]);
        assertEquals(false, command("search user", "alice")[0]);
        assertTrue(file("users").endsWith("\nbob:robert:users,staff:pw\n"));
    }

    @Test
    public void domainsAndServletsArePutListedDroppedAndSaved() throws Exception {
        // A domain is a name, a vector of path patterns, a scheme at index 2 and a value at index
        // 3; putting staff with basic makes /staff/x.txt answer 401.
        assertEquals("Domain put", command("put domain", new Object[] {"users", new Vector<String>(Arrays.asList("/private/*")), "", ""})[1]);
        assertEquals("Domain put", command("put domain", new Object[] {"staff", new Vector<String>(Arrays.asList("/staff/*", "/plans/*")), "basic", ""})[1]);
        assertTrue(get("/staff/x.txt").startsWith("HTTP/1.1 401"));
        assertEquals("basic", ((Object[])command("get domain", "staff")[1])[2]);
        assertEquals("users", ((Object[])command("first domain", null)[1])[0]);
        assertEquals("staff", ((Object[])command("next domain", null)[1])[0]);
        assertEquals("Domains saved", command("save domains", null)[1]);
        assertTrue(file("domains").endsWith("\nusers=/private/*\nstaff=/staff/* /plans/*\n"));
        assertEquals("Domain dropped", command("drop domain", "staff")[1]);
        // With the domain dropped, the file's absence gives 404 instead.
        assertTrue(get("/staff/x.txt").startsWith("HTTP/1.1 404"));
        assertEquals(false, command("get domain", "staff")[0]);
        // Putting users again replaces its entry, which first domain then shows with people at
        // index 3.
        assertEquals("Domain put", command("put domain", new Object[] {"users", new Vector<String>(Arrays.asList("/private/*")), "", "people"})[1]);
        assertEquals("people", ((Object[])command("first domain", null)[1])[3]);

        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("initial", "41");
        // A servlet is name, class, init parameters and two booleans, the last being the disabled
        // flag; initial=41 makes the first visit show 42.
        assertEquals("Servlet put", command("put servlet", new Object[] {"visits", "FI.zentebex.server.CounterFilter", parameters, false, false})[1]);
        assertEquals("42 visitors since", W3ServerTest.request(server.port, "GET /visits HTTP/1.0\r\n\r\n").get("body").substring(0, 17));
        // put again, disabled: the servlet is unloaded and its path falls to the files
        assertEquals("Servlet put", command("put servlet", new Object[] {"visits", "FI.zentebex.server.CounterFilter", parameters, false, true})[1]);
        assertTrue(get("/visits").startsWith("HTTP/1.1 404"));
        assertArrayEquals(new Object[] {"visits", "FI.zentebex.server.CounterFilter", parameters, false, true}, (Object[])command("get servlet", "visits")[1]);
        // Iteration starts at manager, the first entry of the servlets file.
        assertEquals("manager", ((Object[])command("first servlet", null)[1])[0]);
        assertEquals(false, ((Object[])command("next servlet", null)[1])[4]);
        assertEquals("Servlets saved", command("save servlets", null)[1]);
        // The disabled entry is saved with a :disabled mark after its class and its parameter
        // below it.
        assertTrue(file("servlets"), file("servlets").contains("\nvisits FI.zentebex.server.CounterFilter  :disabled\n\tinitial=\"41\"\n"));
    }

    @Test
    public void cachePathsVirtualPathsAndTypesArePutListedDroppedAndSaved() throws Exception {
        // Paths are kept per protocol; the data directory has only http cache paths, so the ftp
        // put is refused.
        assertEquals("Path put", command("put path", new String[] {"http", "http://b.invalid/*"})[1]);
        assertEquals("http://a.invalid/*", command("first path", "http")[1]);
        assertEquals("http://b.invalid/*", command("next path", "http")[1]);
        assertEquals("Path dropped", command("drop path", new String[] {"http", "http://a.invalid/*"})[1]);
        assertEquals("Paths saved", command("save paths", "http")[1]);
        assertTrue(file("http_cache_paths").endsWith("\n\nhttp://b.invalid/*\n"));
        assertEquals(false, command("put path", new String[] {"ftp", "ftp://a.invalid/*"})[0]);

        // Each virtual path maps a request path to a document path, /hi serving hello.txt.
        assertEquals("Virtual path put", command("put virtual", new String[] {"/hi", "/hello.txt"})[1]);
        assertEquals("Virtual path put", command("put virtual", new String[] {"/go", "/start.html"})[1]);
        assertEquals("Hello\n", W3ServerTest.request(server.port, "GET /hi HTTP/1.0\r\n\r\n").get("body"));
        assertArrayEquals(new String[] {"/go", "/start.html"}, (Object[])command("get virtual", "/go")[1]);
        assertEquals("/hi", ((Object[])command("first virtual", null)[1])[0]);
        assertEquals("/go", ((Object[])command("next virtual", null)[1])[0]);
        assertEquals("Virtual path dropped", command("drop virtual", "/hi")[1]);
        assertTrue(get("/hi").startsWith("HTTP/1.1 404"));
        assertEquals("Virtual paths saved", command("save virtuals", null)[1]);
        assertTrue(file("virtual_paths").endsWith("\n/go /start.html\n"));

        // A type is its name, a vector of extensions and an empty vector of steps; the first
        // extension is the one the new a.tst file uses.
        assertEquals("Type put", command("put type", new Object[] {"text/x-test", new Vector<String>(Arrays.asList("tst", "test")), new Vector<String>()})[1]);
        W3ServerTest.write(new File(data, "documents/a.tst"), "test");
        assertEquals("text/x-test", W3ServerTest.request(server.port, "GET /a.tst HTTP/1.0\r\n\r\n").get("content-type"));
        assertEquals(Arrays.asList("tst", "test"), ((Object[])command("get type", "text/x-test")[1])[1]);
        // Types are listed in the order of the shipped file.
        assertEquals("text/html", ((Object[])command("first type", null)[1])[0]);
        assertEquals("text/x-server-parsed-html", ((Object[])command("next type", null)[1])[0]);
        assertEquals("Mime type dropped", command("drop type", "text/html")[1]);
        assertEquals("Types saved", command("save types", null)[1]);
        String shipped = new String(Files.readAllBytes(new File("settings/data/mime_types").toPath()), "8859_1");
        // After text/html is dropped, the saved file must end with the shipped text from the
        // x-server-parsed-html entry onwards, followed by the new type.
        shipped = shipped.substring(shipped.indexOf("\n\"text/x-server-parsed-html "));
        assertTrue(file("mime_types").endsWith(shipped + "\"text/x-test\"=tst test\n"));
    }

    @Test
    public void dataFilesLogsParametersAndCaches() throws Exception {
        // The ../ prefix does not take the file out of the data directory: the second write to
        // note moves the first content to note.old.
        assertEquals(true, command("write data file", "../note", "first\n".getBytes())[0]);
        assertEquals(true, command("write data file", "note", "second\n".getBytes())[0]);
        assertEquals("second\n", new String((byte[])command("read data file", "note")[1]));
        assertEquals("first\n", file("note.old"));
        // A missing file gives false.
        assertEquals(false, command("read data file", "none")[0]);

        assertTrue(file("server_log").contains(" started in port "));
        assertEquals("Server log emptied", command("empty server log", null)[1]);
        assertFalse(file("server_log").contains(" started in port "));

        // The options file goes into the data directory's parent; the reload then takes
        // welcomeFiles=start.html, so / serves Start.
        W3ServerTest.write(new File(data.getParentFile(), "options"), "port=" + server.port + "\ndataDirectory="
            + data.getPath().replace('\\', '/') + "\nlogLevel=2\nwelcomeFiles=start.html\n");
        assertEquals("Parameters reloaded", command("reload parameters", null)[1]);
        assertEquals("Start\n", W3ServerTest.request(server.port, "GET / HTTP/1.0\r\n\r\n").get("body"));

        assertEquals("Started to clean http cache", command("clean http cache", null)[1]);
        // Only the http cache is set up, so cleaning the ftp cache is refused.
        assertEquals(false, command("clean ftp cache", null)[0]);
    }

    @Test
    public void unknownCommandAndParameterOfAnotherPackageAreRefusedWithTheReason() throws Exception {
        Object[] answer = command("make coffee", null);
        assertEquals(false, answer[0]);
        assertTrue(answer[1].toString().contains("Unknown command"));
        // A java.io.File parameter is refused while being read, with the reason naming its class.
        answer = command("search user", new File("alice"));
        assertEquals(false, answer[0]);
        assertTrue(answer[1].toString().contains("java.io.File; Class not accepted as parameter"));
    }
}
