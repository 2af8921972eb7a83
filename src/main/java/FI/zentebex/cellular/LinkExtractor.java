/*
 * Scans an HTML stream for tags and collects the URLs named by one attribute per tag type. The
 * caller's attrTable maps lower-case tag names to the attribute to read, such as "a" to "href".
 * Each value is resolved against baseUrl and appended to urls in document order, with links
 * serving as a seen-set that skips duplicates when it is given.
 */
package FI.zentebex.cellular;

import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public abstract class LinkExtractor {
    
    /**
     * Whitespace after '<' is skipped, and the tag name runs up to the next whitespace character.
     * End of input at any point returns, keeping what was collected.
     */
    protected static void extract(InputStream in, URL baseUrl, Vector<URL> urls, Hashtable<URL, Boolean> links, Hashtable<String, String> attrTable) throws IOException {
        StringBuffer tagName = new StringBuffer();
        int c = 0;
        while ((c = in.read()) != -1) {
            if (c == '<') {
                do {
                    if ((c = in.read()) == -1)
                        return;
                } while ("\0\t\n\r ".indexOf(c) != -1);
                do {
                    tagName.append((char)c);
                    if ((c = in.read()) == -1)
                        return;
                } while ("\0\t\n\r ".indexOf(c) == -1);
                // Names are matched lower-cased, so "<A HREF=x>" with attrTable {"a": "href"}
                // reads the href attribute through Support.scanValues.
                String attrName = attrTable.get(tagName.toString().toLowerCase());
                tagName.setLength(0);
                if (attrName != null) {
                    Map attrs = new HashMap();
                    int end = Support.scanValues(in, attrs);
                    String value = (String)(attrs.get(attrName));
                    if (value != null) {
                        try {
                            // Without baseUrl, the value must be an absolute URL. A malformed
                            // value is skipped.
                            URL url = baseUrl != null ? new URL(baseUrl, value) : new URL(value);
                            // With links null, every URL is added, duplicates included.
                            if (links == null)
                                urls.addElement(url);
                            else if (!links.containsKey(url)) {
                                links.put(url, Boolean.TRUE);
                                urls.addElement(url);
                            }
                        } catch (MalformedURLException e) {
                        }
                    }
                    // The rest of the tag is skipped up to '>'.
                    while (end > -1 && end != '>')
                        end = in.read();
                    if (end == -1)
                        return;
                }
            }
        }
    }
    
    public static void extract(InputStream in, URL baseUrl, Vector<URL> urls, Hashtable<URL, Boolean> links) throws IOException {
    }
}
