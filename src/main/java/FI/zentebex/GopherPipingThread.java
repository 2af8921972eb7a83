/*
 * Turns a Gopher menu read from the source stream into an HTML page. Each tab-separated line holds
 * a type character with display text, then a selector, a host and a port. Complete lines become
 * gopher links, and short ones become plain text, all inside a pre block. Entries failing the
 * optional filter are dropped.
 */
package FI.zentebex;

import FI.zentebex.common.RegexpPool;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

class GopherPipingThread extends CacheFillingThread {

    String title = null;

    boolean mobile = false;
    RegexpPool listFilter = null;

    GopherPipingThread(OwnGopherURLConnection uc) {
        super(uc);
    }

    public void run() {
        try {
            while (true) {
                // The title is inserted without HTML escaping.
                this.writeBytes("<html><head><title>"+this.title+"</title></head><body>\n");
                this.writeBytes("<h1>"+this.title+"</h1>\n");
                this.writeBytes("<pre>\n");
                while (true) {
                    String dir = Support.readLine(this.source);
                    if (dir == null) break;
                    StringTokenizer st = new StringTokenizer(dir,"\t");
                    // An empty line makes this nextToken throw outside the inner try, so it ends
                    // the listing through the outer handler.
                    String selector = st.nextToken();
                    char itemType = selector.charAt(0);
                    // Type '1' marks a submenu, so for "1Docs" the shown item becomes "Docs/".
                    if (itemType == '1') selector += "/";
                    String item = selector.substring(1);
                    // The filter is matched against the display text, after any added slash, not
                    // against the selector.
                    if (this.listFilter != null && this.listFilter.match(item) == null) continue;
                    try {
                        selector = Support.encodePath(st.nextToken());
                        String host = st.nextToken();
                        String port = st.nextToken();
                        // The href is built from host, port, the type character and the encoded
                        // selector; except for type '7', the URL-encoded item is appended as a
                        // query, so "Docs/" gives "?Docs%2F".
                        this.writeBytes("<a href=\"gopher://"+Support.htmlString(host)+":"+Support.htmlString(port)+"/"+itemType+selector+(itemType != '7' ? "?"+URLEncoder.encode(item,this.uc.charsetName) : "")+"\">"+Support.htmlString(item)+"</a>\n");
                    } catch (NoSuchElementException e) {
                        // A line lacking a selector, host or port is shown as escaped text without
                        // a link.
                        this.writeBytes(Support.htmlString(item)+"\n");
                    }
                }
                this.writeBytes("</pre></body></html>\n");
                this.out.close();
                return;
            }
        } catch (Exception e) {
            try {
                if (this.in != null) {
                    synchronized (this.in) {
                        this.in.close();
                        this.in.notifyAll();
                    }
                }
            } catch (IOException e2) {
            } finally {
                this.uc.log(this.getClass().getName(),e);
            }
        }
    }

}

// EOF
