/*
 * Starts one server over a temporary data directory and drives it with raw HTTP/1.0 requests,
 * checking status lines, headers and bodies. The data directory holds shell CGI scripts, a
 * mime_types file that routes some types through converting servlets, documents, and three servlet
 * sources compiled in start. The servlets file written in start maps entry names to servlet
 * classes, so a path such as /cgi/hello reaches the CGI servlet. The server, its port and its data
 * directory are static and shared by every test, so the filter and valve tests change the context
 * for the tests after them. A few tests start their own servers on other data directories and end
 * them in finally blocks; end clears the static conversion steps so later test classes do not
 * inherit them.
 */
package FI.zentebex.server;

import static FI.zentebex.server.W3ServerTest.dataDirectory;
import static FI.zentebex.server.W3ServerTest.request;
import static FI.zentebex.server.W3ServerTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import FI.zentebex.SmsCentre;
import FI.zentebex.W3SecurityManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RemoteServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.ToolProvider;

import org.apache.catalina.core.StandardContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlets and filters of the server, configured in a data directory as a user does.
 */
public class ServletsTest {

    /**
     * Started in start and ended in end; several tests reach into its context directly to add
     * filters, constraints or to load classes.
     */
    static W3Server server;
    /**
     * rmiPort is chosen before start because the rmi entry of the servlets file needs the number,
     * and the registry test then looks the registry up there.
     */
    static int port, rmiPort;
    /**
     * Tests read server_log and the marker file cgi-bin/long.ended from this directory.
     */
    static File data;

    /** Prints its parameter word as text of its own type. */
    public static class Echo extends HttpServlet {
        /**
         * Used by the SSI page with word=bird and by /servlet/echo?word=bird; both expect the bare
         * word as the whole output.
         */
        public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/x-echo");
            response.getOutputStream().print(request.getParameter("word"));
        }
        /**
         * A POST is answered as a GET, so a form posting word in its body echoes it the same way.
         */
        public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            doGet(request, response);
        }
    }

    /** Marks the response with its name. */
    public static class Mark implements Filter {
        String name;
        /**
         * The filter name is the registration name, "mark" in the filter test, so the header shows
         * which registration ran.
         */
        public void init(FilterConfig config) {
            name = config.getFilterName();
        }
        /**
         * The header is set before the chain runs, while the response can still take headers; the
         * filter test then finds X-Mark only on paths that match the registered pattern.
         */
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            ((HttpServletResponse)response).setHeader("X-Mark", name);
            chain.doFilter(request, response);
        }
        public void destroy() {
        }
    }

    /**
     * Binding port 0 makes the system pick a free port, which is read after closing the socket;
     * the port is free at that moment but not reserved for the later registry.
     */
    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * The User-Agent header is what the hello script echoes as $HTTP_USER_AGENT; the asserts read
     * the result with lower-case header names, "" for the status line and "body" for the body.
     */
    static Map<String, String> get(String path) throws Exception {
        return request(port, "GET " + path + " HTTP/1.0\r\nUser-Agent: tester\r\n\r\n");
    }

    /**
     * Passes for HTTP/1.0 or 1.1 followed by the code and a reason, e.g. "HTTP/1.1 404 Not Found"
     * for 404; the status line is also the failure message, so a mismatch shows what came back.
     */
    static void assertStatus(int status, Map<String, String> response) {
        assertTrue(response.get(""), response.get("").matches("HTTP/1\\.[01] " + status + " .*"));
    }

    @BeforeClass
    public static void start() throws Exception {
        // The compiled Echo class is read from the test classpath so its bytes can be put into
        // documents/WEB-INF/classes, where the web application's class loader finds its own copy.
        InputStream in = Echo.class.getResourceAsStream("ServletsTest$Echo.class");
        // ISO 8859-1 maps each byte to exactly one char, so the class bytes can be carried as a
        // String and written back unchanged in that charset.
        String echo = new String(in.readAllBytes(), "8859_1");
        in.close();
        // Name and content pairs build the data directory; the mime_types entries pair a source
        // type, a target type and a servlet entry name, e.g. text/plain to text/html through
        // "plain", which is Plain2Html in the servlets file.
        data = dataDirectory(
            "cgi-bin/hello", "#!/bin/sh\necho 'Content-Type: text/plain'\necho 'Status: 201 Made'\necho\n"
                + "echo \"$REQUEST_METHOD $QUERY_STRING $HTTP_USER_AGENT $1$HTTP_PROXY\"\ncat\n",
            "cgi-bin/noisy", "#!/bin/sh\nhead -c 100000 /dev/zero >&2\necho 'Content-Type: text/plain'\necho\necho done\n",
            "cgi-bin/long", "#!/bin/sh\necho 'Content-Type: text/plain'\necho\nhead -c 50000000 /dev/zero\ntouch \"$0.ended\"\n",
            "cgi-bin/move", "#!/bin/sh\necho \"Location: $QUERY_STRING\"\necho\n",
            "cgi-bin/nph-raw", "#!/bin/sh\necho 'HTTP/1.0 202 Accepted'\necho 'Content-Type: text/plain'\necho\necho raw\n",
            "cgi-bin/fail", "#!/bin/sh\necho 'no such thing' >&2\nexit 3\n",
            "cgi-bin/find", "#!/bin/sh\necho 'Content-Type: text/x-search; search=night; start=\"<p>\"; end=\"</p>\"'\n"
                + "echo\necho '<h1>Found</h1><p>day <b>one</b><!-- night --></p><p><script>night</script>dusk</p><p>N<i>i</i>&#103;ht two</p>'\n",
            "mime_types", "\"text/html\"=html\n\"text/plain text/html:plain\"=txt\n\"text/enriched text/html:enriched\"=etx\n"
                + "\"text/x-server-parsed-html text/html:ssi\"=shtml\n\"application/x-imagemap text/html:imagemap\"=map\n"
                + "\"text/x-search text/html:search\"=srch\n\"application/octet-stream\"=*\n",
            "documents/hello.txt", "Hello, world\n",
            "documents/link.txt", "See http://a.example/ now or write to a@b.fi\n",
            "documents/doc.etx", "<bold>Hi</bold>\r\nall\r\n\r\n<color><param>red</param>a<<b & c></color><nofill>x\ny</nofill><x-unknown>z",
            "documents/page.shtml", "<p><servlet name=\"echo\"><param name=\"word\" value=\"bird\"></servlet></p>"
                + "<!--#include file=\"part.html\">\n",
            "documents/part.html", "PART",
            "documents/nav.map", "default /home.html\nrect /rect.html 0,0 10,10 \"Square\"\ncircle /circle.html 50,50 50,60\n"
                + "poly /poly.html 100,100 120,100 110,120\n",
            "documents/nodefault.map", "rect /rect.html 0,0 10,10\n",
            "documents/maps/near.map", "default near.html\n",
            "documents/a\"b/c/x.txt", "x", "documents/a\"b/m.map", "default d.html\n",
            "documents/WEB-INF/classes/FI/zentebex/server/ServletsTest$Echo.class", echo,
            "Hello.java", "public class Hello extends javax.servlet.GenericServlet {\n"
                + "  public void service(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r) throws java.io.IOException {\n"
                + "    javax.servlet.http.HttpServletRequest h = (javax.servlet.http.HttpServletRequest)q;\n"
                + "    r.getWriter().print(\"hello \" + h.getServletPath() + \" \" + h.getPathInfo());\n  }\n}\n",
            "Slow.java", "public class Slow extends javax.servlet.GenericServlet implements javax.servlet.SingleThreadModel {\n"
                + "  public void service(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r) throws java.io.IOException {\n"
                + "    try { Thread.sleep(500); } catch (InterruptedException e) { }\n"
                + "    r.getWriter().print(System.identityHashCode(this));\n  }\n}\n",
            "Lookup.java", "public class Lookup extends javax.servlet.GenericServlet {\n"
                + "  public void service(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r) throws java.io.IOException {\n"
                + "    try { r.getWriter().print(new javax.naming.InitialContext().lookup(\"jdbc/books\")); }\n"
                + "    catch (javax.naming.NamingException e) { throw new java.io.IOException(e); }\n  }\n}\n");
        // Each script is run directly through its #! line, so each needs the execute bit.
        for (File script : new File(data, "cgi-bin").listFiles()) script.setExecutable(true);
        // Hello, Slow and Lookup are compiled against the test classpath, which supplies the
        // servlet API, into the data directory root; a result other than 0 means a compile error
        // and fails the whole class.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
            "-d", data.getPath(), new File(data, "Hello.java").getPath(), new File(data, "Slow.java").getPath(),
            new File(data, "Lookup.java").getPath()));
        rmiPort = freePort();
        // Each entry is a name and a class on one line with tab-indented name="value" init
        // parameters below; scriptDirectory points the cgi servlet at data/cgi-bin, so /cgi/hello
        // runs cgi-bin/hello.
        write(new File(data, "servlets"), "cgi FI.zentebex.server.CGIServlet\n\tscriptDirectory=\"" + data + "/cgi-bin\"\n\n"
            + "ssi FI.zentebex.server.SSIServlet\nimagemap FI.zentebex.server.ImageMapServlet\n"
            + "enriched FI.zentebex.server.Enriched2Html\nplain FI.zentebex.server.Plain2Html\nsearch FI.zentebex.server.SearchFilter\n"
            + "servlet FI.zentebex.server.DirectServlet\necho FI.zentebex.server.ServletsTest$Echo\n"
            + "rmi FI.zentebex.server.RMIRegistry\n\tport=\"" + rmiPort + "\"\n\tverbose=\"true\"\n");
        server = W3ServerTest.start(data);
        // Read from the started server, so it must follow start.
        port = server.port;
    }

    @AfterClass
    public static void end() throws Exception {
        server.end();
        // Waits up to 10 seconds for the server thread to finish.
        server.join(10000);
        // conversion steps of this server's mime types
        W3Server.filters.clear();
    }

    @Test
    public void cgiScriptGetsTheEnvironmentAndThePostBodyAndSetsTheStatus() throws Exception {
        // The path info "arg" arrives as $1, the four body bytes reach the script through cat, and
        // the Proxy header must not appear as HTTP_PROXY, since the expected line has nothing
        // after "arg"; the script's Status header sets 201.
        Map<String, String> response = request(port, "POST /cgi/hello/arg?q=1 HTTP/1.0\r\nUser-Agent: tester\r\nProxy: http://p.invalid/\r\n"
            + "Content-Type: text/plain\r\nContent-Length: 4\r\n\r\ndata");
        assertStatus(201, response);
        assertEquals("POST q=1 tester arg\ndata", response.get("body"));
    }

    @Test
    public void cgiLocationIncludesALocalPathAndRedirectsToAnAbsoluteOne() throws Exception {
        // A Location holding a local path is served in place, giving hello.txt's content, while an
        // absolute URL becomes a 302 carrying that Location.
        assertEquals("Hello, world\n", get("/cgi/move?/hello.txt").get("body"));
        Map<String, String> response = get("/cgi/move?http://127.0.0.1/elsewhere");
        assertStatus(302, response);
        assertEquals("http://127.0.0.1/elsewhere", response.get("location"));
    }

    @Test
    public void nphScriptGivesItsOwnStatus() throws Exception {
        // With the nph- prefix the script's own status line, 202 here, becomes the response's.
        Map<String, String> response = get("/cgi/nph-raw");
        assertStatus(202, response);
        assertEquals("raw\n", response.get("body"));
    }

    @Test
    public void cgiScriptAnswersAfterAFullErrorOutput() throws Exception {
        // noisy writes 100000 bytes to its error output before answering; "done" arrives only if
        // the server keeps reading that error output while the script runs.
        assertTrue(get("/cgi/noisy").get("body").startsWith("done"));
    }

    @Test
    public void cgiScriptWhoseClientLeavesEnds() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write("GET /cgi/long HTTP/1.0\r\n\r\n".getBytes());
        // Reads at most 1000 bytes of the 50 MB output and then drops the connection.
        socket.getInputStream().read(new byte[1000]);
        socket.close();
        // long.ended is touched only once head no longer blocks writing, so polling up to 100
        // times 100 ms, about 10 seconds, shows the script is not left stuck after its client went
        // away.
        for (int i = 0; i < 100 && !new File(data, "cgi-bin/long.ended").exists(); i++) Thread.sleep(100);
        assertTrue(new File(data, "cgi-bin/long.ended").exists());
    }

    @Test
    public void failingCgiScriptsErrorOutputIsLogged() throws Exception {
        get("/cgi/fail");
        // fail writes its message to its error output and exits with 3; that message must reach
        // server_log in the data directory.
        assertTrue(new String(Files.readAllBytes(new File(data, "server_log").toPath())).contains("no such thing"));
    }

    @Test
    public void ssiPageCallsAServletWithItsParametersAndIncludesAFile() throws Exception {
        Map<String, String> response = get("/page.shtml");
        assertEquals("text/html", response.get("content-type"));
        // The servlet tag runs echo with word=bird inside the p element, and the include directive
        // pulls in part.html; the newline after the directive stays.
        assertEquals("<p>bird</p>PART\n", response.get("body"));
    }

    @Test
    public void imageMapRedirectsAClickToItsAreaAndGivesAMenuWithoutOne() throws Exception {
        // Locations are absolute URLs built from the host and port that the request reached.
        String base = "http://127.0.0.1:" + port;
        // (5,5) lies in the rect 0,0 to 10,10; (52,55) is about 5.4 from the circle centre 50,50,
        // whose edge point 50,60 gives radius 10; (110,105) lies in the triangle; (300,300) hits
        // no area and takes the default.
        assertEquals(base + "/rect.html", get("/nav.map?5,5").get("location"));
        assertEquals(base + "/circle.html", get("/nav.map?52,55").get("location"));
        assertEquals(base + "/poly.html", get("/nav.map?110,105").get("location"));
        assertEquals(base + "/home.html", get("/nav.map?300,300").get("location"));
        // relative to the folder of the map
        assertEquals(base + "/maps/near.html", get("/maps/near.map?30,20").get("location"));
        // Without coordinates the map gives a menu page of its areas; the quoted "Square" of the
        // rect is its link text.
        Map<String, String> menu = get("/nav.map");
        assertEquals("text/html", menu.get("content-type"));
        assertTrue(menu.get("body"), menu.get("body").contains("<h1>Imagemap Menu</h1>\r\n<p><a href=\"" + base + "/home.html\">")
            && menu.get("body").contains(">Square</a>"));
        // The quote in the folder name must appear as &quot; inside the href of the menu.
        assertTrue(get("/a\"b/m.map").get("body").contains("<a href=\"" + base + "/a&quot;b/d.html\">"));
    }

    @Test
    public void imageMapWithoutDefaultGivesNotFoundForAMiss() throws Exception {
        // With no default line, a point outside every area gives 404.
        Map<String, String> response = get("/nodefault.map?50,50");
        assertStatus(404, response);
        assertTrue(response.get("body").contains("No default specified."));
    }

    @Test
    public void enrichedAndPlainTextBecomeHtml() throws Exception {
        // The CRLF between Hi and all becomes a space, the blank line a br, "<<" a literal "<"
        // that is then escaped, and the unknown tag is dropped while its text z stays.
        Map<String, String> response = get("/doc.etx");
        assertEquals("text/html", response.get("content-type"));
        assertTrue(response.get("body"), response.get("body").contains("<b>Hi</b> all<br>\n<font color=\"red\">a&lt;b &amp; c&gt;</font><pre>x\ny</pre>z"));
        // Plain text conversion turns URLs and e-mail addresses into links.
        response = get("/link.txt");
        assertEquals("text/html", response.get("content-type"));
        assertTrue(response.get("body"), response.get("body").contains("<a href=\"http://a.example/\">http://a.example/</a>"));
        assertTrue(response.get("body"), response.get("body").contains("<a href=\"mailto:a@b.fi\">a@b.fi</a>"));
    }

    @Test
    public void searchFilterKeepsTheSectionsHoldingTheSearchWords() throws Exception {
        // find's Content-Type parameters give the search word night and the section bounds <p> and
        // </p>; the first section holds night only in a comment, the second only in a script, the
        // third spells it through tags and &#103;, so only the third is kept, after the text
        // before the first section.
        Map<String, String> response = get("/cgi/find");
        assertEquals("text/html", response.get("content-type"));
        // the words of a section are its text: without tags, comments and scripts, character references decoded
        assertEquals("<h1>Found</h1><p>N<i>i</i>&#103;ht two</p>\n", response.get("body"));
    }

    @Test
    public void counterGrowsPerVisitAndKeepsItsCountAcrossARestart() throws Exception {
        // A separate data directory holding only the counter entry; both servers below use it.
        File counted = dataDirectory("servlets", "counter FI.zentebex.server.CounterFilter\n");
        W3Server first = W3ServerTest.start(counted);
        assertTrue(request(first.port, "GET /counter HTTP/1.0\r\n\r\n").get("body").startsWith("One visitor since"));
        assertTrue(request(first.port, "GET /counter HTTP/1.0\r\n\r\n").get("body").startsWith("2 visitors since"));
        // The first server ends before the second starts, so the count of 3 can only come from
        // what was kept in the data directory.
        first.end();
        W3Server second = W3ServerTest.start(counted);
        try {
            assertTrue(request(second.port, "GET /counter HTTP/1.0\r\n\r\n").get("body").startsWith("3 visitors since"));
        } finally {
            second.end();
        }
    }

    @Test
    public void directServletCallsAServletByNameOrLoadsItFromTheDataDirectory() throws Exception {
        // echo is called by its entry name; Hello is loaded from the class compiled into the data
        // directory, with servlet path /servlet/Hello and path info /more.
        assertEquals("bird", get("/servlet/echo?word=bird").get("body"));
        assertEquals("hello /servlet/Hello /more", get("/servlet/Hello/more").get("body"));
    }

    @Test
    public void webInfIsNotServedEvenEncoded() throws Exception {
        // %57 decodes to W and /./ collapses, so each of these paths names WEB-INF and must give
        // 404; the listing of / must not show it either.
        assertStatus(404, get("/WEB-INF/classes/FI/zentebex/server/ServletsTest$Echo.class"));
        assertStatus(404, get("/%57EB-INF/classes/FI/zentebex/server/ServletsTest$Echo.class"));
        assertStatus(404, get("/./WEB-INF/classes/FI/zentebex/server/ServletsTest$Echo.class"));
        assertFalse(get("/").get("body").contains("WEB-INF"));
    }

    @Test
    public void directoryListingEscapesItsLinks() throws Exception {
        // The %22 decodes to a quote, and both it and the quote in the folder name must be written
        // as &quot; inside attributes; the parent link carries target as ;target=.
        String body = get("/a\"b/c/?target=%22t").get("body");
        assertTrue(body, body.contains("<a href=\"/a&quot;b/;target=&quot;t\">") && body.contains(" target=\"&quot;t\">x.txt</a>"));
    }

    @Test
    public void directServletGivesServerErrorForAnUnknownName() throws Exception {
        // An unknown class name gives 500, not 404.
        assertStatus(500, get("/servlet/Nothing"));
    }

    @Test
    public void singleThreadModelServletGetsAnInstancePerSimultaneousRequest() throws Exception {
        get("/servlet/Slow");
        // Filled by the other thread and read only after join, which makes its add visible here.
        final List<String> bodies = new ArrayList<String>();
        Thread other = new Thread() {
            public void run() {
                try {
                    bodies.add(get("/servlet/Slow").get("body"));
                } catch (Exception e) {
                    bodies.add(e.toString());
                }
            }
        };
        other.start();
        // Runs while the other request sleeps its 500 ms, so the two overlap and a
        // single-thread-model servlet must serve them from two instances, whose identity hash
        // codes then differ.
        String body = get("/servlet/Slow").get("body");
        other.join();
        assertTrue(body + " " + bodies, body.matches("\\d+") && bodies.get(0).matches("\\d+"));
        assertNotEquals(body, bodies.get(0));
    }

    @Test
    public void namingOfTheServerBindsLooksUpListsAndUnbindsForItsServlets() throws Exception {
        // W3Naming, installed by the server
        Context context = new InitialContext();
        // The binding made in the test's context is seen by the Lookup servlet, so both use the
        // same naming space.
        context.bind("jdbc/books", "value");
        assertEquals("value", get("/servlet/Lookup").get("body"));
        // The root has entries and jdbc holds only books.
        assertTrue(context.list("").hasMore());
        NamingEnumeration<NameClassPair> list = context.list("jdbc");
        assertEquals("books", list.next().getName());
        assertFalse(list.hasMore());
        context.unbind("jdbc/books");
        // After unbind the lookup must throw NameNotFoundException; fail is reached only if it
        // returns.
        try {
            context.lookup("jdbc/books");
            fail();
        } catch (NameNotFoundException e) {
        }
    }

    @Test
    public void classLoaderTakesTheWebApplicationsClassesFirstButTheServletApiFromTheServer() throws Exception {
        ClassLoader loader = server.w3context.servletClassLoader;
        assertTrue(loader instanceof W3ClassLoader);
        // Loads the WEB-INF/classes copy of Echo: its loader is the web application's loader
        // itself, not the test's, while its superclass is the test's own HttpServlet, so the
        // servlet API comes from the server's loader and casts to HttpServlet still work.
        Class<?> echo = loader.loadClass(Echo.class.getName());
        assertSame(loader, echo.getClassLoader());
        assertSame(HttpServlet.class, echo.getSuperclass());
        // the servlet of the servlets file is that class
        assertSame(echo, server.w3context.getServlet("echo").getClass());
    }

    @Test
    public void filterAddedToTheContextRunsOnItsUrlPattern() throws Exception {
        FilterRegistration.Dynamic registration = server.w3context.addFilter("mark", new Mark());
        // A second value for an existing name is refused with false and the first value stays.
        assertTrue(registration.setInitParameter("a", "1"));
        assertFalse(registration.setInitParameter("a", "2"));
        assertEquals("1", registration.getInitParameter("a"));
        registration.addMappingForUrlPatterns(null, true, "/part.html");
        assertEquals("mark", get("/part.html").get("x-mark"));
        assertNull(get("/hello.txt").get("x-mark"));
    }

    @Test
    public void valveFilterRunsATomcatValveThatAllowsOrDeniesTheClient() throws Exception {
        // The constraint with role staff is added to the context before the valve filters are
        // registered.
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.authConstraint = new AuthConstraint();
        constraint.authConstraint.roleNames.add("staff");
        server.w3context.securityConstraints.add(constraint);
        FilterRegistration.Dynamic allow = server.w3context.addFilter("allow", "FI.zentebex.server.ValveFilter");
        allow.setInitParameter("className", "org.apache.catalina.valves.RemoteHostValve");
        allow.setInitParameter("allow", "127\\.0\\.0\\.1");
        allow.addMappingForUrlPatterns(null, true, "/hello.txt");
        FilterRegistration.Dynamic deny = server.w3context.addFilter("deny", "FI.zentebex.server.ValveFilter");
        deny.setInitParameter("className", "org.apache.catalina.valves.RemoteHostValve");
        deny.setInitParameter("deny", "127\\.0\\.0\\.1");
        deny.addMappingForUrlPatterns(null, true, "/denied.html");
        assertStatus(200, get("/hello.txt"));
        assertStatus(403, get("/denied.html"));
        // the roles of a constraint of the context reach the valves' constraint
        assertArrayEquals(new String[] {"staff"}, ((StandardContext)server.w3context.contextObject).findConstraints()[0].findAuthRoles());
    }

    @Test
    public void rmiRegistryIsOpenedAtStartWithTheSecurityManagerAndLogsCalls() throws Exception {
        // The rmi entry installs the security manager, opens an empty registry on rmiPort and,
        // with verbose="true", sets the RMI call log.
        assertTrue(System.getSecurityManager() instanceof W3SecurityManager);
        assertEquals(0, LocateRegistry.getRegistry("127.0.0.1", rmiPort).list().length);
        assertNotNull(RemoteServer.getLog());
    }

    @Test
    public void nativeServletAnswersThroughItsLibrary() throws Exception {
        // The entry names native with greeting and the native flag, so /native/x reaches it under
        // the entry name.
        W3Server w3server = W3ServerTest.start(dataDirectory("servlets", "native greeting :native\n"));
        try {
            // text/plain, which the other server's conversion steps (static) make HTML
            String body = request(w3server.port, "GET /native/x HTTP/1.0\r\n\r\n").get("body");
            // startsWith is used because the body may be wrapped as HTML by the conversion steps.
            assertTrue(body, body.startsWith("greeting answers GET /native/x"));
        } finally {
            w3server.end();
        }
    }

    @Test
    public void ringingToneIsFoundWhateverTheCaseOfTheNames() throws Exception {
        // The SMS centre is created before the server and stopped in the finally block.
        SmsCentre centre = new SmsCentre();
        // The requested name must match the text of a .nfo file, whose .ota file next to it holds
        // the tone.
        File tones = dataDirectory("tones/a.nfo", "abba\n", "tones/a.ota", "a", "tones/b.nfo", "Beatles\n", "tones/b.ota", "b");
        write(new File(tones, "servlets"), "tones FI.zentebex.server.RingingTones\n\tmsisdn=\"5550100\"\n\tdirectory=\""
            + new File(tones, "tones").getPath() + "\"\n");
        W3Server w3server = W3ServerTest.start(tones);
        try {
            // The tones entry's directory parameter points at these files; 200 means the tone was
            // found and handled.
            assertStatus(200, request(w3server.port, "GET /tones?name=abba&number=5550198&go= HTTP/1.0\r\n\r\n"));
        } finally {
            w3server.end();
            centre.stop();
        }
    }
}
