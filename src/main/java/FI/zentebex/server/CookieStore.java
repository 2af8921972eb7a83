package FI.zentebex.server;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletContext;

/**
 * Client cookie store using organizational unit entries in LDAP.
 */
public class CookieStore
{
    /**
     * Cleaning interval in milliseconds, default is one week. This is checked in
     * {@link #checkCleaning(ServletContext)} to determine whether cookie module
     * needs to call cookie-cleaning thread.
     */
    public static long cleaningInterval = 7L * 24L * 3600L * 1000L;

    /**
     * Time of last cleaning.
     */
    public static long cleaningTime = 0L;

    /**
     * Cookie store context.
     */
    LdapContext cookieStoreContext;

    /**
     * Open cookie store context.
     * 
     * @param ctxs List for contexts to be closed using {@link #close(LdapContext[])}
     * @throws NamingException NamingException
     */
    public CookieStore(LdapContext[] ctxs) throws NamingException
    {
        cookieStoreContext = W3Server.open(getClass().getName(), ctxs);
    }

    /**
     * Close context and other contexts.
     * 
     * @param ctxs Contexts to be closed.
     */
    public void close(LdapContext[] ctxs)
    {
        /*
         * Close context and other contexts.
         */
        W3Server.close(cookieStoreContext, ctxs);
    }

    /**
     * Set cookie header values. This should be called when sending an HTTP
     * request.
     * 
     * @param headers Headers to be amended with values.
     * @param url URL
     * @param domain Domain
     * @param path Path
     * @throws NamingException NamingException
     * @throws ParseException ParseException
     */
    public void setCookieHeaderValues(HeaderList headers, String url,
            String domain, String path) throws NamingException,
            ParseException
    {
        NamingEnumeration ne = null;
        try
        {
            /*
             * Find cookies matching criteria.
             */
            String fr = "(&(objectClass=organizationalUnit)";
            fr += "(postalAddress=" + Support.escapeFilter(url) + "))";
            ne = cookieStoreContext.search("", fr, null);
            String rd = new StringBuffer(domain).reverse() + ".";

            /*
             * Cookie header.
             */
            StringBuffer cookieHeader = new StringBuffer();

            /*
             * Construct cookie header.
             */
            long now = System.currentTimeMillis();
            while (ne.hasMore())
            {
                /*
                 * Get attributes.
                 */
                Attributes attrs = ((SearchResult) ne.next()).getAttributes();

                /*
                 * Skip cookies of other domains and paths: the cookie's domain
                 * ends the host name and its path begins the request path.
                 */
                if (!rd.startsWith(attrs.get("description").get() + ".")
                        || !path.startsWith((String) attrs.get("street").get())) continue;

                /*
                 * Skip expired.
                 */
                long expires = Support.parseGeneralizedTime((String) attrs.get(
                        "physicalDeliveryOfficeName").get());
                if (expires != -1 && expires < now) continue;

                /*
                 * Separator,
                 */
                if (cookieHeader.length() > 0) cookieHeader.append("; ");

                /*
                 * Name=value.
                 */
                Attribute stattr = attrs.get("st");
                String value;
                if (stattr != null)
                    value = (String) stattr.get();
                else
                    value = "";
                cookieHeader.append(attrs.get("l").get()).append('=').append(value);
            }

            /*
             * Add cookie to headers.
             */
            if (cookieHeader.length() > 0)
                headers.append(new Header("Cookie", cookieHeader.toString()));
        }
        finally
        {
            /*
             * Close enumeration.
             */
            if (ne != null) ne.close();
        }
    }

    /**
     * Get cookie header values.
     * 
     * @param headers Headers associated with cookies.
     * @param url URL
     * @param defaultDomain Domain used when cookie has none
     * @param defaultPath Path used when cookie has none
     * @throws NamingException NamingException
     */
    public void getCookieHeaderValues(HeaderList headers, String url,
            String defaultDomain, String defaultPath) throws NamingException
    {
        Header[] h = headers.getHeaders("set-cookie");
        if (h == null) return;

        /*
         * Current date.
         */
        long now = System.currentTimeMillis();

        /*
         * Handle cookie headers.
         */
        for (int i = 0; i < h.length; i++)
        {
            /*
             * Parse cookie header.
             */
            Map props = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            Support.parse(h[i].getValue(), props, ";", false);

            /*
             * Extract domain, path, and expires.
             */
            String domain = (String) props.get("domain");
            String path = (String) props.get("path");
            String expires = (String) props.get("expires");
            long expiresTime = -1;
            Date t;
            if (expires != null && (t = Support.parse(expires)) != null)
                expiresTime = t.getTime();

            /*
             * Expired cookies are not stored permanently.
             */
            boolean expired = expiresTime != -1 && expiresTime < now;

            /*
             * Form key.
             */
            String key = domain == null ? defaultDomain
                    : domain.startsWith(".") ? domain.substring(1) : domain;
            StringBuffer kb = new StringBuffer(key);
            kb.reverse();
            String description = kb.toString();
            String street = path != null ? path : defaultPath;

            /*
             * Add cookies.
             */
            SearchResult cookie = null;
            for (Iterator i2 = props.entrySet().iterator(); i2.hasNext();)
            {
                /*
                 * Property.
                 */
                Map.Entry e = (Map.Entry) i2.next();
                key = (String) e.getKey();
                String value = (String) e.getValue();
                if (key.equalsIgnoreCase("domain") || key.equalsIgnoreCase("expires")
                        || key.equalsIgnoreCase("path") || key.equalsIgnoreCase("secure")) continue;

                /*
                 * Check whether cookie exists.
                 */
                cookie = null;
                NamingEnumeration ne = null;
                try
                {
                    /*
                     * Find cookie matching criteria.
                     */
                    String fr = "(&(objectClass=organizationalUnit)";
                    fr += "(postalAddress=" + Support.escapeFilter(url) + ")";
                    fr += "(description=" + Support.escapeFilter(description)
                            + ")";
                    fr += "(street=" + Support.escapeFilter(street) + ")";
                    fr += "(l=" + Support.escapeFilter(key) + "))";
                    ne = cookieStoreContext
                            .search("", fr, new SearchControls(
                                    SearchControls.ONELEVEL_SCOPE, 1, 0, null,
                                    false, true));
                    if (ne.hasMore()) cookie = (SearchResult) ne.next();
                }
                catch (NameNotFoundException e2)
                {
                }
                catch (NoSuchElementException e3)
                {
                }
                finally
                {
                    /*
                     * Close enumeration.
                     */
                    if (ne != null) ne.close();
                }

                /*
                 * Expired cookies are not stored permanently.
                 */
                if (expired)
                {
                    if (cookie != null)
                    {
                        try
                        {
                            cookieStoreContext.unbind(cookie.getName());
                        }
                        catch (NamingException e2)
                        {
                        }
                    }
                    continue;
                }

                /*
                 * Attributes.
                 */
                Attributes ats = new BasicAttributes();
                {
                    Attribute ocs = new BasicAttribute("objectClass");
                    ocs.add("top");
                    ocs.add("organizationalUnit");
                    ats.put(ocs);
                }
                ats.put("postalAddress", url);
                ats.put("description", description);
                ats.put("street", street);
                ats.put("l", key);
                if (!value.equals("")) ats.put("st", value);
                ats.put("physicalDeliveryOfficeName",
                        Support.generalizedTime(expiresTime));
                cookieStoreContext.rebind((cookie != null ? cookie.getName()
                        : W3Server.makeName(cookieStoreContext, "ou")), null,
                        ats);
            }
        }
    }

    /**
     * Clean cookie store. This method only removes expired cookies.
     * 
     * @throws NamingException NamingException
     * @throws IOException IOException
     */
    public void cleanCookieStore() throws NamingException, IOException
    {
        String now = Support.generalizedTime(System.currentTimeMillis());
        NamingEnumeration ne = null;
        try
        {
            ne = cookieStoreContext.search(
                    "",
                    "(objectClass=organizationalUnit)",
                    new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0,
                            new String[]
                            { "physicalDeliveryOfficeName" }, false, false));
            try
            {
                while (ne.hasMore())
                {
                    SearchResult sr = (SearchResult) ne.next();
                    String expires = (String) sr
                            .getAttributes().get("physicalDeliveryOfficeName")
                            .get();
                    if (expires.compareTo(now) <= 0)
                        cookieStoreContext.unbind(sr.getName());
                }
            }
            catch (NoSuchElementException e)
            {
            }
            finally
            {
                /*
                 * Close enumerator.
                 */
                ne.close();
            }
        }
        finally
        {
            /*
             * Close enumeration.
             */
            if (ne != null) ne.close();
        }
    }

    /**
     * Check cleaning.
     * 
     * @param context Servlet context to open cookie store.
     */
    public static void checkCleaning(ServletContext context)
    {
        if (System.currentTimeMillis() - cleaningTime > cleaningInterval)
        {
            cleaningTime = System.currentTimeMillis();
            (new CookieStoreCleaning(context)).start();
        }
    }
}
