/*
 * Serves requests that arrive on a cellular socket in two forms: connectionless WSP Get PDUs, and
 * text messages that either name a keyword with optional parameters or return a form sent earlier.
 * run loops over messages, building the request line, headers, URL and parameters in the shared
 * store, then passes them to the inherited handle, with at most one 301/302 redirect followed, and
 * ends each request with end(store). complete then writes either an HTTP-style message or a WSP
 * Reply PDU. It relies on the isWap and tid values that run set while parsing, so parsing must
 * come before completion. A LinkStore and a CookieStore share one LDAP context array for the whole
 * of run and are closed in its finally block.
 */
package FI.zentebex.cellular;

import FI.zentebex.CellularSocket;
import FI.zentebex.OwnURLConnection;
import FI.zentebex.common.BASE64Decoder;
import FI.zentebex.common.CharacterDecoder;
import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;
import FI.zentebex.server.AuthServlet;
import FI.zentebex.server.CookieStore;
import FI.zentebex.server.Field;
import FI.zentebex.server.Form;
import FI.zentebex.server.Link;
import FI.zentebex.server.LinkStore;
import FI.zentebex.server.Store;
import FI.zentebex.server.W3Exception;
import FI.zentebex.server.W3Request;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.ldap.LdapContext;

/**
 * Each instance handles one socket at a time in its run loop and can be handed back to the
 * engine's pool through engine.release.
 */
public class CellularRequest extends W3Request {
    
    /**
     * WSP PDU type values: run compares them with the byte that follows the TID, and complete
     * writes the Reply value.
     */
    static final int WSP_Connect = 0x01;
    static final int WSP_ConnectReply = 0x02;
    static final int WSP_Redirect = 0x03;
    static final int WSP_Reply = 0x04;
    static final int WSP_Disconnect = 0x05;
    static final int WSP_Push = 0x06;
    static final int WSP_ConfirmedPush = 0x07;
    static final int WSP_Suspend = 0x08;
    static final int WSP_Resume = 0x09;
    
    /**
     * Method PDU types: only Get is matched in run's switch, so any other value, these included,
     * gets a 501 reply.
     */
    static final int WSP_Get = 0x40;
    static final int WSP_Options = 0x41;
    static final int WSP_Head = 0x42;
    static final int WSP_Post = 0x60;
    static final int WSP_Put = 0x61;
    
    /**
     * Supplies the default context URL for relative request paths, the request limit and pool
     * count used for the 503 check, the local-host test used on redirects, and release at the end
     * of each pass.
     */
    CellularEngine engine;
    /**
     * Assigned as the parameter decoder when a //WSMS message declares the encoding b6.
     */
    BASE64Decoder b64d = new BASE64Decoder();
    /**
     * Created at the start of run; CellularEngine.extend uses it to find the link or form that a
     * returned form belongs to.
     */
    LinkStore linkStore = null;
    /**
     * Set for each message from the socket, and read by complete to choose the reply framing.
     */
    boolean isWap;
    /**
     * Transaction id: the first byte of a WSP datagram, echoed as the first byte of the reply.
     */
    int tid;
    
    /**
     * Each request gets its own Store but uses the server-wide context, so the server's own
     * servlets can answer it.
     */
    CellularRequest(CellularEngine engine) {
        super(engine);
        this.engine = engine;
        // the server's own pages are served with its servlets
        w3context = engine.w3server.w3context;
        store = new Store();
        mobile = true;
    }
    
    /**
     * Returns a fresh request bound to the same engine; no per-message state such as store, isWap
     * or tid is carried over.
     */
    public Object clone() {
        return new CellularRequest(engine);
    }
    
    /**
     * Address and host both come from the socket's string form, which run also uses as the client
     * key for cookie lookups.
     */
    public String getRemoteAddr() {
        return socket.toString();
    }
    
    public String getRemoteHost() {
        return socket.toString();
    }
    
    /**
     * super.complete runs first so that status and responseHeaderList are final before either
     * framing is written.
     */
    public void complete() throws IOException {
        super.complete();
        if (!isWap)
            Support.sendMessage(out, responseHeaderList);
        else {
            // Connectionless WSP Reply: TID, PDU type, status, length of the headers, headers
            out.write(tid);
            out.write(WSP_Reply);
            // WSP status byte: status class in the high nibble, detail in the low nibble
            out.write((status < 500 ? status/100 : 1 + status/100) << 4 | status%100);
            // Headers are buffered first so that their byte count can be written as a uintvar
            // ahead of them.
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            // The HTTP status line has no place among WSP headers
            responseHeaderList.remove("");
            try {
                HeaderEncoding.encode(responseHeaderList, headers, true);
            } catch (EncodingException e) {
                throw new IOException(Support.stackTrace(e));
            }
            HeaderEncoding.encodeUIntVar(out, headers.size());
            headers.writeTo(out);
        }
    }
    
    /**
     * Rebuilds the request header list from nothing and drops any headers set earlier; the
     * empty-named header holds the request line taken from store.request, so store.request must be
     * set before this call.
     */
    void setHeaders(String cookie) {
        store.headerList = new HeaderList();
        store.headerList.append(new Header("", store.request));
        store.headerList.append(new Header("Accept", "text/x-ttml"));
        store.headerList.append(new Header("User-Agent", "Mobile"));
        if (cookie != null)
            store.headerList.append(new Header("Cookie", cookie));
    }
    
    /**
     * Grows boundary with random characters from '!' to '.' (33 plus up to 13) until no Field name
     * or value, and no String element, contains it. Appending keeps it absent from elements
     * already checked, because a longer string containing the old boundary can't appear where the
     * old one didn't. For example, "\r\n--_" found inside a value might become "\r\n--_#".
     */
    String checkBoundary(Enumeration eParms, String boundary) {
        boolean ok;
        while (eParms.hasMoreElements()) {
            Object o = eParms.nextElement();
            if (o instanceof Field) {
                Field f = (Field) o;
                do {
                    ok = (f.getName().indexOf(boundary) == -1)
                         && (f.getValue().indexOf(boundary) == -1);
                    if (ok)
                        break;
                    // Any non-Field element is cast to String, so the enumeration must hold only
                    // Fields and Strings.
                    boundary += (char) ('!' + 14*Math.random());
                } while (true);
            }
            else {
                do {
                    String s = (String) o;
                    ok = (s.indexOf(boundary) == -1);
                    if (ok)
                        break;
                    boundary += (char) ('!' + 14*Math.random());
                } while (true);
            }
        }
        return boundary;
    }
    
    /**
     * The outer request loop sets up the socket streams through initialize; the inner next loop
     * handles one message per pass on those streams until there is no data.
     */
    public void run() {
        // One-element array shared by both stores and later passed back to linkStore.close.
        LdapContext[] contexts = new LdapContext[1];
        CookieStore cookieStore = null;
        try {
            linkStore = new LinkStore(contexts);
            cookieStore = new CookieStore(contexts);
            request:
            while (!isInterrupted()) {
                try {
                    try {
                        initialize();
                        out = socket.getOutputStream();
                        BufferedInputStream bin = new BufferedInputStream(socket.getInputStream());
                        next:
                        while (true) {
                            int i;
                            in = bin;
                            // Marks one byte so the probe read below can be undone by reset once
                            // data is known to be there.
                            in.mark(1);
                            // Reaching the end of this block without the break means end of stream
                            // or a read error, not a message.
                            received: {
                                try {
                                    if ((i = in.read()) != -1)
                                        break received;
                                } catch (IOException ioe) {
                                    // An interrupt turns into a stop. A timeout without an
                                    // interrupt retries the read on the same stream. End of stream
                                    // and other errors clean the stores and restart the outer loop
                                    // unless stopping.
                                    if (isInterrupted())
                                        mustStop = true;
                                    else if (ioe instanceof InterruptedIOException)
                                        continue next;
                                }
                                if (mustStop)
                                    break request;
                                LinkStore.checkCleaning(w3context);
                                CookieStore.checkCleaning(w3context);
                                continue request;
                            }
                            in.reset();
                            // Per-message defaults: an empty GET request with the default Accept
                            // and User-Agent headers.
                            parameterKeys = new Vector();
                            store.request = "";
                            store.method = "GET";
                            setHeaders(null);
                            try {
                                begin();
                                
                                String cookie = null;
                                
                                // The assignment records the framing for complete as well as
                                // choosing the parser.
                                if (isWap = ((CellularSocket) socket).isWap()) {
                                    // A WSP datagram starts with the TID byte, then the PDU type
                                    // byte.
                                    tid = in.read();
                                    i = in.read();
                                    System.out.println("iswap");
                                    switch (i) {
                                        case WSP_Get:
                                        System.out.println("wspget");
                                            // The URI length is a uintvar, and each following byte
                                            // becomes one char; a short datagram gives a 400.
                                            long l = HeaderEncoding.decodeUIntVar(in);
                                            StringBuffer sb = new StringBuffer();
                                            while ((--l) >= 0) {
                                                int c = in.read();
                                                if (c == -1)
                                                    throw new W3Exception(this, 400, "Bad request: Truncated request URI");
                                                sb.append((char) c);
                                            }
                                            store.request = sb.toString();
                                    System.out.println("request="+store.request);
                                            EntityEncoding entityEnc = new EntityEncoding();
                                            // Decoded headers replace the defaults by name; entity
                                            // headers are decoded after them from the same stream.
                                            for (Header h : HeaderEncoding.decode(in, 0, false)) store.headerList.replace(h);
                                            entityEnc.decode(in, store.headerList);
                                    System.out.println("headerList="+store.headerList);
                                            store.requestURI = (!store.request.startsWith("/") && (store.request.indexOf(':') == -1) ? "/" : "")
                                                             + store.request;
                                    System.out.println("requestURI="+store.requestURI);
                                            url = new URL(engine.defaultContext, store.requestURI);
                                    System.out.println("url="+url);
                                        break;
                                        default:
                                            // Only Get is served: the rest of the datagram belongs to this PDU
                                            in.skip(in.available());
                                            throw new W3Exception(this, 501, "Not implemented: WSP PDU type " + i);
                                    }
                                }
                                else {
                                    String encType = null;
                                    int len = -1;
                                    String encoding = "8859_1";
                                    // Reads everything available now, which is taken to be the
                                    // whole text message, and marks it so the form branch can
                                    // reset and parse the raw bytes again.
                                    byte[] ba = new byte[in.available()];
                                    in.mark(ba.length);
                                    for (int l = 0; l < ba.length; ) {
                                        int m = in.read(ba, l, ba.length-l);
                                        l += m;
                                    }
                                    // Bytes are converted with the platform default charset.
                                    String request = new String(ba);
                                    if (w3server.verbose)
                                        w3server.log(request);
                                    StreamTokenizer st;
                                    // If the message, or any line in it, starts with '<', '>' or
                                    // '.', it is a returned form; anything else is a keyword
                                    // request.
                                    if (!request.startsWith("<") && 
                                        !request.startsWith(">") && 
                                        !request.startsWith(".") && 
                                        (request.indexOf("\n<") == -1) && 
                                        (request.indexOf("\n>") == -1) && 
                                        (request.indexOf("\n.") == -1)) {
                                        store.request = request;
                                        String keyword = null;
                                        CharacterDecoder docd = null;
                                        // Every char is first made a word char, so only the
                                        // whitespace and quote chars set below split tokens.
                                        st = new StreamTokenizer(new StringReader(request));
                                        st.resetSyntax();
                                        st.wordChars(0, 255);
                                        // In a //WSMS header, char 164 separates fields and the
                                        // second field must be "I". Fields starting with L or N
                                        // give the keyword, E gives the encoding (only b6 is
                                        // accepted), and D ends the header, so the tokens after it
                                        // become parameters.
                                        if (request.startsWith("//WSMS")) {
                                            st.whitespaceChars(164, 164);
                                            if ((st.nextToken() == StreamTokenizer.TT_EOF) || (st.nextToken() == StreamTokenizer.TT_EOF) || !st.sval.equals("I"))
                                                throw new W3Exception(this, 400, "Bad request: Unsupported content type");
                                            while (st.nextToken() != StreamTokenizer.TT_EOF) {
                                                if (st.sval.startsWith("L") || st.sval.startsWith("N"))
                                                    keyword = st.sval.substring(1).trim();
                                                else if (st.sval.startsWith("E")) {
                                                    if (!(st.sval = st.sval.substring(1)).equalsIgnoreCase("b6"))
                                                        throw new W3Exception(this, 400, "Bad request: Unsupported document encoding");
                                                    docd = b64d;
                                                }
                                                else if (st.sval.startsWith("D"))
                                                    break;
                                            }
                                        }
                                        else {
                                            // In a plain message the first token is the keyword. A
                                            // "*#*#*#" prefix is removed, and if nothing is left
                                            // the engine's language is used. An empty message
                                            // leaves keyword null, which gives a 400.
                                            st.whitespaceChars(0, 32);
                                            st.quoteChar('"');
                                            if ((st.nextToken() != StreamTokenizer.TT_EOF) && (keyword = st.sval).startsWith("*#*#*#")) {
                                                keyword = keyword.substring(6).trim();
                                                if (keyword.equals(""))
                                                    keyword = CellularEngine.language;
                                            }
                                        }
                                        if (keyword == null)
                                            throw new W3Exception(this, 400, "Bad request: No keyword");
                                        // "$user:pass/path" logs in: "$ann:pw/mail" gives userid
                                        // "ann", password "pw" and keyword "mail", and "$ann/mail"
                                        // gives an empty password. The last ':' before the '/'
                                        // splits them, so the password can't hold a ':'. Without a
                                        // '/' the keyword keeps its "$".
                                        if (keyword.startsWith("$")) {
                                            int k = keyword.indexOf('/');
                                            if (k != -1) {
                                                int m = keyword.lastIndexOf(':', k);
                                                String userid, password;
                                                if (m != -1) {
                                                    userid = keyword.substring(1, m);
                                                    password = keyword.substring(m+1, k);
                                                } else {
                                                    userid = keyword.substring(1, k);
                                                    password = "";
                                                }
                                                keyword = keyword.substring(k+1);
                                                // The cookie is made only when the auth servlet is
                                                // an AuthServlet; it is sent later when
                                                // setHeaders(cookie) rebuilds the headers.
                                                if (w3server.auth.getServlet() instanceof AuthServlet) {
                                                    cookie = OwnURLConnection.cookieSetHeader(((AuthServlet) w3server.auth.getServlet()).makeCookie(keyword, userid, password));
                                                }
                                            }
                                        }
                                        store.requestURI = (!keyword.startsWith("/") && (keyword.indexOf(':') == -1) ? "/" : "")
                                                         + keyword;
                                        url = new URL(engine.defaultContext, store.requestURI);
                                        // The remaining tokens are parameters: "a=1" gives key "a"
                                        // and value "1", and a token without '=' gets the key "".
                                        // Repeated keys collect their values in a Vector in
                                        // arrival order. parameterKeys records every occurrence,
                                        // so it can hold duplicates. With b6, only values are
                                        // Base64-decoded.
                                        Map map = new HashMap();
                                        while (st.nextToken() != StreamTokenizer.TT_EOF) {
                                            keyword = "";
                                            String val = st.sval;
                                            int k = val.indexOf('=');
                                            if (k != -1) {
                                                keyword = val.substring(0, k);
                                                val = val.substring(k+1);
                                            }
                                            if (docd != null)
                                                val = new String(docd.decodeBuffer(val));
                                            Object old = map.get(keyword);
                                            if (old != null) {
                                                Vector va;
                                                if (old instanceof String) {
                                                    va = new Vector();
                                                    va.addElement(old);
                                                    map.put(keyword, va);
                                                }
                                                else
                                                    va = (Vector) old;
                                                va.addElement(val);
                                            }
                                            else
                                                map.put(keyword, val);
                                            parameterKeys.addElement(keyword);
                                        }
                                        W3Request.setParameters(queryParameters, map);
                                    }
                                    else {
                                        if (w3server.verbose)
                                            w3server.log("Client sent back form");
                                        in.reset();
                                        Vector parameters = new Vector();
                                        // Parses the returned form into parameters, which hold
                                        // Fields, and returns the link or form it belongs to; null
                                        // means nothing was selected.
                                        Link link = CellularEngine.extend(linkStore, in, parameters);
                                        if (link == null)
                                            throw new W3Exception(this, 400, "Bad request: No selected items found");
                                        if (w3server.verbose)
                                            w3server.log("Form parsed, constructing query");
                                        store.request = store.requestURI = link.getUrl();
                                        // The URL is built without a context, so the link's URL
                                        // must be absolute.
                                        url = new URL(store.requestURI);
                                        if (link instanceof Form) {
                                            Form f = (Form) link;
                                            store.method = f.getMethod();
                                            // Merging walks the form's fields in order. A hidden
                                            // field, or one whose name differs from the next
                                            // submitted parameter, keeps its form value. On a name
                                            // match, all consecutive submitted parameters with
                                            // that name are emitted instead. This relies on the
                                            // parameters coming back in the same order as the form
                                            // fields. String entries are bare names and are
                                            // emitted only when matched.
                                            Enumeration formparms = f.getFields().elements();
                                            Enumeration eParms = parameters.elements();
                                            Field p = eParms.hasMoreElements() ? (Field) eParms.nextElement() : null, fp;
                                            String key;
                                            if (f.getEncTypeCode() == Form.FORM_DATA) {
                                                // The boundary includes the CRLF that comes before
                                                // each delimiter. It is checked against the form
                                                // fields first and then against the submitted
                                                // parameters.
                                                String boundary = "--_";
                                                boundary = checkBoundary(parameters.elements(), checkBoundary(f.getFields().elements(), "\r\n" + boundary));
                                                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                                                // Body layout: a delimiter, then for each part its
                                                // disposition header, a blank line, the value and
                                                // another delimiter, with a final "--" closing it.
                                                Support.writeBytes(bout, boundary, null);
                                                while (formparms.hasMoreElements()) {
                                                    Object o = formparms.nextElement();
                                                    if (o instanceof Field) {
                                                        fp = (Field) o;
                                                        key = fp.getName();
                                                        if (fp.isHidden() || (p == null) || !p.getName().equals(key)) {
                                                            Support.writeBytes(bout, "\r\nContent-Disposition: form-data; name=\""+key+"\"\r\n\r\n", null);
                                                            Support.writeBytes(bout, fp.getValue(), null);
                                                            Support.writeBytes(bout, boundary, null);
                                                            continue;
                                                        }
                                                    }
                                                    else
                                                        key = (String) o;
                                                    if (p == null)
                                                        continue;
                                                    while (p.getName().equals(key)) {
                                                        Support.writeBytes(bout, "\r\nContent-Disposition: form-data; name=\""+key+"\"\r\n\r\n", null);
                                                        Support.writeBytes(bout, p.getValue(), null);
                                                        Support.writeBytes(bout, boundary, null);
                                                        if (!eParms.hasMoreElements()) {
                                                            p = null;
                                                            break;
                                                        }
                                                        p = (Field) eParms.nextElement();
                                                    }
                                                }
                                                Support.writeBytes(bout, "--", null);
                                                // The byte count of the built body becomes
                                                // Content-Length.
                                                len = bout.size();
                                                encType = f.getEncType() + "; boundary=\"" + boundary.substring(4) + '"'; // skip "\r\n--"
                                                in = new ByteArrayInputStream(bout.toByteArray());
                                            }
                                            else {
                                                // The same merge as above, written as ISO-8859-1
                                                // URL-encoded pairs joined by '&'.
                                                StringBuffer r = new StringBuffer();
                                                while (formparms.hasMoreElements()) {
                                                    Object o = formparms.nextElement();
                                                    if (o instanceof Field) {
                                                        fp = (Field) o;
                                                        key = fp.getName();
                                                        if (fp.isHidden() || (p == null) || !p.getName().equals(key)) {
                                                            if (r.length() > 0)
                                                                r.append('&');
                                                            r.append(URLEncoder.encode(key, encoding))
                                                             .append('=')
                                                             .append(URLEncoder.encode(fp.getValue(), encoding));
                                                            continue;
                                                        }
                                                    }
                                                    else
                                                        key = (String) o;
                                                    if (p == null)
                                                        continue;
                                                    while (p.getName().equals(key)) {
                                                        if (r.length() > 0)
                                                            r.append('&');
                                                        r.append(URLEncoder.encode(key, encoding))
                                                         .append('=')
                                                         .append(URLEncoder.encode(p.getValue(), encoding));
                                                        if (!eParms.hasMoreElements()) {
                                                            p = null;
                                                            break;
                                                        }
                                                        p = (Field) eParms.nextElement();
                                                    }
                                                }
                                                String res = r.toString();
                                                if (w3server.verbose)
                                                    w3server.log("Constructed query is " + res);
                                                // POST sends the query as the body; any other method
                                                // appends it to the request URI.
                                                if (store.method.equals("POST")) {
                                                    len = res.length();
                                                    encType = f.getEncType();
                                                    in = new ByteArrayInputStream(res.getBytes());
                                                } else
                                                    store.requestURI += "?" + res;
                                            }
                                        }
                                        store.request = store.requestURI;
                                    }
                                    // Headers are rebuilt with the login cookie, if any;
                                    // Content-Length and Content-Type are added only when a body
                                    // was built.
                                    setHeaders(cookie);
                                    if (len != -1)
                                        store.headerList.append(new Header("Content-Length", String.valueOf(len)));
                                    if (encType != null)
                                        store.headerList.append(new Header("Content-Type", encType));
                                }
                                // Refuses with 503 when threads still running, less those idle in
                                // the pool, exceed maxRequests; this thread then leaves its loop.
                                // A negative maxRequests turns the check off.
                                if ((engine.maxRequests >= 0) && 
                                    (activeCount() - engine.pool.poolCount() > engine.maxRequests)) {
                                    sender.sendError(503, "Service Unavailable");
                                    break request;
                                }
                                // handle runs at most twice, so one redirect is followed; after a
                                // second redirect only url and headers are updated and the loop
                                // ends.
                                int count = 0;
                                while (count < 2) {
                                    // Cookies are scoped by the client key, the server IP resolved
                                    // from the URL host, and the path without its query, so
                                    // "/a/b?x=1" uses "/a/b". They are applied before handle and
                                    // collected from the response after it.
                                    String ipAddress = InetAddress.getByName(url.getHost()).getHostAddress();
                                    String query = url.getFile().trim();
                                    int k = query.indexOf('?');
                                    if (k != -1)
                                        query = query.substring(0, k).trim();
                                    cookieStore.setCookieHeaderValues(store.headerList, getRemoteAddr(), ipAddress, query);
                                    begin();
                                    boolean external = false;
                                    try {
                                        // A 301 or 302 thrown as a W3Exception marks a redirect;
                                        // other statuses reach the catch below, which turns them
                                        // into an error response.
                                        handle(store.requestURI);
                                    } catch (W3Exception we) {
                                        if ((we.getStatus() != 301) && (we.getStatus() != 302))
                                            throw we;
                                        else
                                            external = true;
                                    }
                                    cookieStore.getCookieHeaderValues(responseHeaderList, getRemoteAddr(), ipAddress, query);
                                    if (!external)
                                        break;
                                    count++;
                                    // The Location value is resolved against the current url; a
                                    // local host keeps only the path, and any other host keeps the
                                    // full URL.
                                    String location = getProperty("location");
                                    if (location == null)
                                        break;
                                    url = new URL(url, location);
                                    store.request = store.requestURI = engine.isLocal(url.getHost()) ? url.getFile() : url.toExternalForm();
                                    setHeaders(cookie);
                                } 
                            }
                            catch (Exception e) {
                                // An InterruptedException is rethrown so the outer catch can stop
                                // the thread; other errors are handled, and end(store) runs either
                                // way.
                                e.printStackTrace();
                                if (e instanceof InterruptedException)
                                    throw e;
                                handle(e);
                            }
                            end(store);
                        }
                    } catch (Exception e) {
                        // An interrupt sets mustStop and leaves the loop; any other error is
                        // passed to the server, and the finally block still runs.
                        if (e instanceof InterruptedException) {
                            mustStop = true;
                            break;
                        }
                        w3server.handle(e);
                    }
                } finally {
                    // finish always runs. The loop ends when stopping or when engine.release
                    // returns true; otherwise the outer loop starts over with initialize.
                    finish();
                    if (mustStop || engine.release(this))
                        break;
                }
            }
        } catch (Exception e) {
            if (!(e instanceof InterruptedException))
                w3server.handle(e);
        } finally {
            // Nested finally blocks close linkStore even if closing cookieStore throws.
            try {
                if (cookieStore != null)
                    cookieStore.close(null);
            } finally {
                if (linkStore != null)
                    linkStore.close(contexts);
            }
        }
    }
    
    /**
     * A request still running when collected is interrupted so its run loop can stop.
     */
    protected void finalize() {
        if (this.isAlive())
            this.interrupt();
    }
    
}
