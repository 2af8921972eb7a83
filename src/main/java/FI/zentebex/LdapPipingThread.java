/*
 * Renders the results of an LDAP directory search as an HTML page on the thread's output stream.
 * run walks searchResultEnum, writing for each entry a heading and a table with one row per
 * non-blank string attribute value. Where the entry name can be turned into a path, the heading
 * links back through path and query. On success the output is closed and the entity, if one is
 * set, is made read-only; on any failure the input is closed, its waiters woken, the entity
 * deleted and the error logged. searchResultEnum must be set before the thread starts, because run
 * dereferences it unconditionally.
 */
package FI.zentebex;

import FI.zentebex.common.EntityMemory;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

class LdapPipingThread extends CacheFillingThread {

    EntityMemory entity;

    NamingEnumeration searchResultEnum;

    OutputStream entityOut;
    String dnPath;
    String from, path, query, target;

    boolean mobile, servlet;

    LdapPipingThread(OwnLdapURLConnection uc) {
        super(uc);
        entity = null;
        entityOut = null;
        dnPath = null;
        query = path = from = target = null;
        mobile = false;
        servlet = false;
    }

    public void run() {
        try {
            // The servlet path table is passed only when from is set; otherwise null is passed.
            OutputStream htmlOut = Support.getHtmlOutputStream(out, from != null ? uc.servletPathTable : null, uc.charsetName);
            writeBytes("<html><head><title>" + dnPath + "</title></head><body>\n");
            while (searchResultEnum.hasMoreElements()) {
                SearchResult sr;
                try {
                    sr = (SearchResult)searchResultEnum.next();
                } catch (NoSuchElementException e) {
                    break;
                }
                Attributes at = sr.getAttributes();
                String url = sr.getName();
                try {
                    // Relative names are appended as they are. An absolute name is unquoted,
                    // parsed as a URL, and its file part is used without the leading slash, so a
                    // file part "/o=x" becomes "o=x" after path.
                    writeBytes("<a href=\"" + path + Support.encodePath(sr.isRelative() ? url : new URL(Support.unquoteString(url)).getFile().substring(1)) + "?" + query + "\"><h3>" + Support.htmlString(url) + "</h3></a>\n");
                } catch (MalformedURLException e) {
                    // A name that cannot be parsed as a URL is shown as a heading without a link.
                    writeBytes("<h3>" + Support.htmlString(url) + "</h3>\n");
                }
                writeBytes("<table>\n");
                NamingEnumeration attributeEnum = at.getAll();
                try {
                    while (attributeEnum.hasMore()) {
                        Attribute att = (Attribute)attributeEnum.next();
                        String name = att.getID().trim();
                        NamingEnumeration valueEnum = att.getAll();
                        try {
                            Object value;
                            String s;
                            // attribute name is shown only on the first written value row
                            boolean nameShown = false;
                            while (valueEnum.hasMore()) {
                                // Non-string values and values that are blank after trimming get
                                // no row. Because nameShown is set only after a row is written,
                                // the name lands on the first visible row.
                                if (!((value = valueEnum.next()) instanceof String) || (s = ((String)value).trim()).equals(""))
                                    continue;
                                writeBytes("<tr><th>" + (nameShown ? "" : name + ":") + "</th><td>");
                                if (!name.equals("")) {
                                    // Flushing out first keeps the row markup, written directly to
                                    // out, ahead of the value written through htmlOut, which was
                                    // built over the same out.
                                    out.flush();
                                    if (name.equals("mail") && !s.startsWith("mailto:"))
                                        Support.writeBytes(htmlOut, "mailto:" + s, uc.charsetName);
                                    else
                                        Support.writeBytes(htmlOut, s, uc.charsetName);
                                    htmlOut.write(0);
                                    htmlOut.flush();
                                } else
                                    writeBytes(s);
                                writeBytes("</td></tr>\n");
                                nameShown = true;
                            }
                        } finally {
                            valueEnum.close();
                        }
                    }
                } finally {
                    attributeEnum.close();
                }
                writeBytes("</table><hr>\n");
            }
            writeBytes("</body></html>");
            out.close();
            // The entity is marked read-only only after the complete page has been written and
            // closed.
            if (entity != null) {
                entity.setReadOnly();
            }
        } catch (Exception e) {
            try {
                // Closing in and notifying under its lock releases any threads waiting on it.
                if (in != null) {
                    synchronized (in) {
                        in.close();
                        in.notifyAll();
                    }
                }
            } catch (IOException ee) {
            } finally {
                // The entity is deleted so that a failed page leaves no partial entity behind.
                if (entity != null) {
                    try {
                        entityOut.close();
                        entity.delete("");
                    } catch (IOException eee) {
                    }
                }
                uc.log(getClass().getName(), e);
            }
            return;
        } finally {
            try {
                // The search enumeration is closed on every exit, including the early return from
                // the catch block.
                searchResultEnum.close();
            } catch (NamingException e) {
            }
        }
    }
}
