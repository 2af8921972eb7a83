/*
 * Runs an UnboundID in-memory LDAP directory on loopback for the whole class, loaded from
 * settings/data/base.ldif, and points W3Server.ldapEnvironment at it for CookieStore, LinkStore
 * and their cleaning tasks. Each test gives its store a one-slot LdapContext array and closes the
 * store with that same array in finally. The cookie test feeds Set-Cookie headers in and reads
 * back the Cookie header the store builds, while the link tests save Link and Form objects and
 * load them by number. count and the direct modify call inspect or change entries under ou=<store
 * class name> to check what the stores and the cleaners leave behind.
 */
package FI.zentebex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;

import javax.naming.Context;
import javax.naming.ldap.LdapContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cookie store and the link store against an in-memory directory on loopback that holds the
 * standard schema and the base entry the server ships.
 */
public class LdapStoreTest {

    /**
     * Started in start and shut down in stop; shared by every test.
     */
    static InMemoryDirectoryServer server;

    /**
     * A started in-memory directory on loopback with the shipped base entry, and its ldapURL option.
     */
    public static InMemoryDirectoryServer directory() throws Exception {
        // Only entries under o=w3server are accepted.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=w3server");
        // Port 0 lets the listener take any free port, and the null socket factory gives plain
        // LDAP.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        // true clears the directory before the LDIF is imported.
        directory.importFromLDIF(true, "settings/data/base.ldif");
        directory.startListening();
        return directory;
    }

    public static String ldapURL(InMemoryDirectoryServer directory) {
        // A whole option line, trailing newline included, ready to be appended to a server's
        // options text.
        return "ldapURL=ldap://127.0.0.1:" + directory.getListenPort() + "/o=w3server\n";
    }

    @BeforeClass
    public static void start() throws Exception {
        server = directory();
        // The JDK's JNDI LDAP provider, with the base DN included in the provider URL.
        W3Server.ldapEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        W3Server.ldapEnvironment.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + server.getListenPort() + "/o=w3server");
    }

    @AfterClass
    public static void stop() {
        // true also closes the connections that clients still hold open.
        server.shutDown(true);
    }

    /** The Cookie header a request from client to domain and path gets, or null. */
    static String cookies(CookieStore store, String client, String domain, String path) throws Exception {
        HeaderList request = new HeaderList();
        // Adds a Cookie header to the request when any stored cookie matches; getHeaderValue
        // returns null when none was added.
        store.setCookieHeaderValues(request, client, domain, path);
        return request.getHeaderValue("Cookie");
    }

    /** Stores the cookies of a response to client from domain and path. */
    static void respond(CookieStore store, String client, String domain, String path, String... setCookies) throws Exception {
        HeaderList response = new HeaderList();
        for (String s : setCookies) response.append(new Header("Set-Cookie", s));
        // Despite its name, this is the call that reads the Set-Cookie lines of the response into
        // the store.
        store.getCookieHeaderValues(response, client, domain, path);
    }

    static int count(String storeClass, String filter) throws Exception {
        // One-level search under the ou named after the store class.
        return server.search("ou=" + storeClass + ",o=w3server", SearchScope.ONE, filter).getEntryCount();
    }

    @Test
    public void cookiesComeBackForTheirDomainAndPath() throws Exception {
        LdapContext[] ctxs = new LdapContext[1];
        CookieStore store = new CookieStore(ctxs);
        try {
            // Expires one hour ahead (3,600,000 ms), written in the format Support.format
            // produces.
            String future = Support.format(new Date(System.currentTimeMillis() + 3600000L));
            // sid is persistent, lang is a session cookie, and gone has an expiry already past, so
            // gone is never sent back.
            respond(store, "10.0.0.1", "127.0.0.1", "/app/login", "sid=1; Path=/app; Expires=" + future, "lang=fi; path=/app",
                    "gone=1; path=/app; expires=Thu, 01 Jan 1970 00:00:01 GMT");
            // The same name and path again, so sid=1 is replaced by sid=2.
            respond(store, "10.0.0.1", "127.0.0.1", "/app/login", "sid=2; path=/app");
            assertEquals("sid=2; lang=fi", cookies(store, "10.0.0.1", "127.0.0.1", "/app/page"));
            // Neither a path outside /app nor another client address matches, so cookies are kept
            // per client.
            assertNull(cookies(store, "10.0.0.1", "127.0.0.1", "/other"));
            assertNull(cookies(store, "10.0.0.2", "127.0.0.1", "/app/page"));

            // Finds lang's entry by its l attribute and moves its physicalDeliveryOfficeName,
            // which holds the expiry, into the past.
            server.modify("dn: " + server.search("ou=" + CookieStore.class.getName() + ",o=w3server", SearchScope.ONE, "(l=lang)")
                .getSearchEntries().get(0).getDN(), "changetype: modify", "replace: physicalDeliveryOfficeName",
                "physicalDeliveryOfficeName: 20000101000000.000Z");
            assertEquals("sid=2", cookies(store, "10.0.0.1", "127.0.0.1", "/app/page"));
            // Runs the cleaning task on this thread, which removes the expired entry.
            new CookieStoreCleaning(null).run();
            assertEquals(0, count(CookieStore.class.getName(), "(l=lang)"));
        } finally {
            store.close(ctxs);
        }
    }

    @Test
    public void linksAndFormsLoadByNumber() throws Exception {
        LdapContext[] ctxs = new LdapContext[1];
        LinkStore store = new LinkStore(ctxs);
        try {
            Link link = new Link(new URL("http://127.0.0.1/a.html"));
            store.saveLink(link);
            Form form = new Form(new URL("http://127.0.0.1/search"), "post", "multipart/form-data");
            form.addField(new Field("q", "v1", true));
            store.saveLink(form);
            // Numbers are positive and different for different objects.
            assertTrue(link.getNumber() > 0 && form.getNumber() > 0 && link.getNumber() != form.getNumber());

            Link again = new Link(new URL("http://127.0.0.1/a.html"));
            store.saveLink(again);
            // Saving the same URL again finds the existing entry and its number rather than adding
            // a new one.
            assertEquals(link.getNumber(), again.getNumber());
            // the same form on a page converted later keeps its number and takes that page's fields
            long number = form.getNumber();
            form = new Form(new URL("http://127.0.0.1/search"), "post", "multipart/form-data");
            form.addField(new Field("q", "a b&c", true));
            form.addField(new Field("name", null, false));
            store.saveLink(form);
            assertEquals(number, form.getNumber());
            assertEquals("http://127.0.0.1/a.html", store.loadLink(link.getNumber(), false).getUrl());
            Form loaded = (Form)store.loadLink(form.getNumber(), true);
            assertEquals("http://127.0.0.1/search", loaded.getUrl());
            // The method was saved as "post" and comes back upper-case.
            assertEquals("POST", loaded.getMethod());
            assertEquals("multipart/form-data", loaded.getEncType());
            Field q = (Field)loaded.getFields().get(0), name = (Field)loaded.getFields().get(1);
            // A value with a space and an ampersand survives the round trip, a null value stays
            // null, and the hidden flag is kept.
            assertTrue(q.isHidden() && q.getName().equals("q") && q.getValue().equals("a b&c"));
            assertTrue(!name.isHidden() && name.getName().equals("name") && name.getValue() == null);

            // a new run numbers on after the links kept
            LinkStore.linkNumber = 0;
            // With the in-memory counter reset to 0, the next number still lands above the stored
            // ones, so numbering carries on from the directory.
            Link next = new Link(new URL("http://127.0.0.1/b.html"));
            store.saveLink(next);
            assertTrue(next.getNumber() > Math.max(link.getNumber(), form.getNumber()));

            // The static life span is saved, set to 0 so that after the 10 ms sleep every entry
            // has expired, and restored in finally so later tests see the usual value.
            long lifeSpan = LinkStore.linkLifeSpan;
            LinkStore.linkLifeSpan = 0;
            Thread.sleep(10);
            try {
                new LinkStoreCleaning(null).run();
            } finally {
                LinkStore.linkLifeSpan = lifeSpan;
            }
            // No organizationalUnit entries remain one level under the store's ou.
            assertEquals(0, count(LinkStore.class.getName(), "(objectClass=organizationalUnit)"));
            try {
                store.loadLink(link.getNumber(), false);
                // Reached only if the load returned; the expected outcome is the IOException.
                assertTrue(false);
            } catch (IOException e) {
            }
        } finally {
            store.close(ctxs);
        }
    }

    @Test
    public void filterValuesAreEscaped() throws Exception {
        LdapContext[] ctxs = new LdapContext[1];
        LinkStore store = new LinkStore(ctxs);
        try {
            // Parentheses and * are special in LDAP filters; if they went in unescaped, the *
            // would match the other URL too, and both links would share a number.
            Link star = new Link(new URL("http://127.0.0.1/q?(x)*"));
            Link other = new Link(new URL("http://127.0.0.1/q?(x)y"));
            store.saveLink(star);
            store.saveLink(other);
            assertFalse(star.getNumber() == other.getNumber());
            assertEquals("http://127.0.0.1/q?(x)y", store.loadLink(other.getNumber(), false).getUrl());
        } finally {
            store.close(ctxs);
        }
    }
}
