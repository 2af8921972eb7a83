/*
 * Tests ldap: URLs against an in-memory UnboundID directory made by LdapStoreTest.directory and
 * seeded once with an organizational unit and two people. Only Ann has a mail address and a
 * telephone number. get opens each URL with the handler from W3Factory and reads the whole page as
 * text.
 */
package FI.zentebex;

import FI.zentebex.server.LdapStoreTest;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ldap: scheme against an in-memory directory on loopback.
 */
public class OwnLdapURLConnectionTest {

    static InMemoryDirectoryServer server;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = LdapStoreTest.directory();
        server.add("dn: ou=people,o=w3server", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: cn=Ann Smith,ou=people,o=w3server", "objectClass: inetOrgPerson", "cn: Ann Smith", "sn: Smith",
                   "mail: ann@example.com", "telephoneNumber: 123");
        server.add("dn: cn=Bob Jones,ou=people,o=w3server", "objectClass: inetOrgPerson", "cn: Bob Jones", "sn: Jones");
        // Built from the port the directory is actually listening on, so no fixed port is assumed.
        base = "ldap://127.0.0.1:" + server.getListenPort() + "/";
    }

    @AfterClass
    public static void stop() {
        server.shutDown(true);
    }

    static String get(String spec) throws Exception {
        // Passes the handler explicitly, so the ldap scheme resolves without a handler registered
        // for the whole JVM.
        return OwnFileURLConnectionTest.read(new URL(null, spec, W3Factory.instance.createURLStreamHandler("ldap")).openStream());
    }

    @Test
    public void searchReadAndFindNothing() throws Exception {
        // Standard LDAP URL form dn?attributes?scope?filter: only cn and mail are asked for, over
        // the whole subtree, for sn=Smith. Ann's telephone 123 and Bob are therefore absent.
        String page = get(base + "ou=people,o=w3server?cn,mail?sub?(sn=Smith)");
        assertTrue(page, page.startsWith("<html>") && page.contains("<h3>cn=Ann Smith</h3>"));
        assertTrue(page, page.contains("mailto:ann@example.com") && !page.contains("123") && !page.contains("Jones"));

        // Path form with slash-separated components from the top down; %20 in the name is decoded
        // to a space, so this reads Bob's entry alone.
        page = get(base + "o=w3server/ou=people/cn=Bob%20Jones");
        assertTrue(page, page.contains("Jones") && !page.contains("Smith"));

        // Empty attribute list, one-level scope and a filter that matches nobody: the page still
        // closes properly but holds no entry heading.
        page = get(base + "ou=people,o=w3server??one?(sn=Nobody)");
        assertFalse(page, page.contains("<h3>"));
        assertTrue(page, page.endsWith("</body></html>"));
    }

    @Test
    public void outputWithoutProxyGives204() throws Exception {
        OwnURLConnection uc = (OwnURLConnection)new URL(null, base + "o=w3server", W3Factory.instance.createURLStreamHandler("ldap")).openConnection();
        // With no proxy set, output gives no stream, input gives none either, and the code is 204.
        assertNull(uc.getOutputStream());
        assertNull(uc.getInputStream());
        assertEquals(204, uc.getResponseCode());
    }
}
