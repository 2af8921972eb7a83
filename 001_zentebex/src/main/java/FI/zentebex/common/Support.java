package FI.zentebex.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.FileNameMap;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import javax.servlet.ServletContext;

/**
 * Static helpers shared by all parts: I/O, escaping, header and MIME handling, parameters,
 * dates, files and database set-up.
 */
public final class Support {

    private Support() {
    }

    // 2.1 Constants, diagnostics, small helpers

    /** Size of the I/O copy buffers. */
    public static final int bufferLength = 8192;

    public static String stackTrace(Throwable t) {
        return null;
    }

    public static void writeBytes(OutputStream out, String s, String charsetName) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void loadLibrary(String name) {
        throw new UnsupportedOperationException();
    }

    public static void prepare() {
        throw new UnsupportedOperationException();
    }

    public static String toHexString(byte[] b) {
        return null;
    }

    public static String replace(String s, String from, String to) {
        return null;
    }

    public static int compare(byte[] a, byte[] b) {
        throw new UnsupportedOperationException();
    }

    public static final Comparator<String> stringComparator = null;

    public static boolean isTrue(String value, String name) throws ParseException {
        throw new UnsupportedOperationException();
    }

    public static String getCharacterEncoding(String charset) {
        return null;
    }

    // 2.2 HTML / XML escaping and text to HTML

    public static String htmlString(String s) {
        return null;
    }

    public static void writeXmlString(Writer out, String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void writeXmlString(Writer out, String s, boolean listItem) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * A filter that turns plain text into HTML on its way to out: text is escaped, line ends
     * become breaks, and URLs and mail addresses become links. A NUL byte ends a unit: the pending
     * word is written and nothing is left buffered, as after a flush. With a servlet path table,
     * a link whose scheme the table holds points at that servlet instead.
     */
    public static OutputStream getHtmlOutputStream(OutputStream out, Map<String, String> servletPathTable, String charsetName) {
        return new HtmlOutputStream(out, servletPathTable, charsetName);
    }

    /**
     * The filter of getHtmlOutputStream. Bytes gather into a word up to white space, a NUL or a
     * flush; the word is then written escaped, or as a link.
     */
    static class HtmlOutputStream extends java.io.FilterOutputStream {

        Map<String, String> servletPathTable;
        String charsetName;
        java.io.ByteArrayOutputStream word = new java.io.ByteArrayOutputStream();

        HtmlOutputStream(OutputStream out, Map<String, String> servletPathTable, String charsetName) {
            super(out);
            this.servletPathTable = servletPathTable;
            this.charsetName = charsetName != null ? charsetName : "8859_1";
        }

        public void write(int b) throws IOException {
            if ((b &= 0xff) > ' ') {
                this.word.write(b);
                return;
            }
            writeWord();
            if (b == '\n') writeBytes(this.out, "<br>\n", null);
            else if (b != 0 && b != '\r') this.out.write(b);
        }

        public void flush() throws IOException {
            writeWord();
            this.out.flush();
        }

        void writeWord() throws IOException {
            if (this.word.size() == 0) return;
            String s = this.word.toString(this.charsetName);
            this.word.reset();
            // Enclosing marks and trailing punctuation stay outside the link, e.g. "<a@b.fi>,".
            int i = 0, j = s.length();
            while (i < j && "<(\"'[".indexOf(s.charAt(i)) != -1) i++;
            while (j > i && ">)\"']}.,;:!?".indexOf(s.charAt(j - 1)) != -1) j--;
            String text = s.substring(i, j), href = getLink(text);
            writeBytes(this.out, href == null ? htmlString(s) : htmlString(s.substring(0, i)) +
                "<a href=\"" + htmlString(href) + "\">" + htmlString(text) + "</a>" +
                htmlString(s.substring(j)), this.charsetName);
        }

        /**
         * The target of a word that is a URL ("scheme://...", "mailto:..." or "news:...") or a
         * mail address, otherwise null.
         */
        String getLink(String s) throws IOException {
            int i = s.indexOf(':'), at = s.indexOf('@');
            String scheme = i > 0 ? s.substring(0, i).toLowerCase() : "";
            if (!scheme.matches("[a-z][a-z0-9+.-]*") || i + 1 >= s.length() ||
                !(s.startsWith("//", i + 1) || scheme.equals("mailto") || scheme.equals("news"))) {
                if (i != -1 || at < 1 || s.indexOf('.', at) < at + 2 || s.endsWith(".")) return null;
                scheme = "mailto";
                s = "mailto:" + s;
                i = 6;
            }
            String path = this.servletPathTable != null ? this.servletPathTable.get(scheme) : null;
            return path == null ? s : path + "?to=" + java.net.URLEncoder.encode(s.substring(i + 1), this.charsetName);
        }
    }

    public static void filter(InputStream in, OutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

    // 2.3 Tag scanning

    public static int scanTag(InputStream in, String tag, boolean again) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static int scanValues(InputStream in, Map<String, ? super String> attrs) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static int convert(InputStream in, boolean[] stop) throws IOException {
        throw new UnsupportedOperationException();
    }

    // 2.4 Header lists, messages, MIME bodies

    /**
     * Reads header lines up to and including the empty line and appends them to the list; the
     * stream is left at the body.
     */
    public static void readHeaderList(InputStream in, HeaderList list) throws IOException, ParseException {
        HeaderList.parseHeaders(in, list, true);
    }

    public static void sendHeaderList(OutputStream out, HeaderList list) throws IOException {
        sendHeaderList(out, list, -1);
    }

    /**
     * Writes the fields as "Name: value" lines ending in CRLF and then the empty line. The status
     * or request line (the field named "") is left out. The option is -1 in every call: the
     * fields are written as they are.
     */
    public static void sendHeaderList(OutputStream out, HeaderList list, int option) throws IOException {
        StringBuilder s = new StringBuilder();
        for (Header h : list)
            if (!h.getName().equals("")) s.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
        writeBytes(out, s.append("\r\n").toString(), null);
    }

    /**
     * Writes a message head: the status or request line first, the other fields, the empty line;
     * then flushes.
     */
    public static void sendMessage(OutputStream out, HeaderList list) throws IOException {
        String line = list.getHeaderValue("");
        if (line != null) writeBytes(out, line + "\r\n", null);
        sendHeaderList(out, list);
        out.flush();
    }

    public static void copyHeaderList(HeaderList from, HeaderList to) {
        for (Header h : from) to.append(h);
    }

    /** The fields that writeHeader shows when not all are asked for. */
    static final String[] mainFields = {"from", "to", "cc", "newsgroups", "subject", "date", "organization"};

    /**
     * Renders a mail or news header as HTML: each name in bold to out, each value with its MIME
     * words decoded through html, so that addresses become links. Without all, only the main
     * fields are shown.
     */
    public static void writeHeader(OutputStream out, OutputStream html, HeaderList header, String charsetName, boolean all) throws IOException {
        for (Header h : header) {
            String name = h.getName();
            if (all ? name.equals("") || name.equals("-") : !java.util.Arrays.asList(mainFields).contains(name.toLowerCase()))
                continue;
            writeBytes(out, "<b>" + htmlString(name) + ":</b> ", charsetName);
            writeBytes(html, decodeWords(h.getValue()) + '\0', charsetName);
            writeBytes(out, "<br>\n", null);
        }
        writeBytes(out, "<p>\n", null);
    }

    /**
     * Copies the entity fields (Content-*) of a message or part header into fields, and answers
     * the decoder of its transfer encoding: a BASE64Decoder for base64, otherwise null, when
     * decodeBody decodes by the header itself. The transfer encoding is not copied, and neither
     * is the length of an encoded body.
     */
    public static CharacterDecoder getHeader(HeaderList header, HeaderList fields) {
        String encoding = header.getHeaderValue("content-transfer-encoding");
        encoding = encoding != null ? encoding.trim().toLowerCase() : "7bit";
        boolean encoded = !(encoding.equals("7bit") || encoding.equals("8bit") || encoding.equals("binary"));
        for (Header h : header) {
            String name = h.getName().toLowerCase();
            if (name.startsWith("content-") && !name.equals("content-transfer-encoding") &&
                !(encoded && name.equals("content-length"))) fields.replace(h);
        }
        return encoding.equals("base64") ? new BASE64Decoder() : null;
    }

    /**
     * Decodes the body of a message whose header is given, storing it in entity: a multipart body
     * part by part under "1", "2", ... (nested multiparts give their parts in order), each stored
     * stream starting with the part's header lines; any other body under "1" with fields as its
     * header. The transfer encoding is undone with decoder, or by the header when it is null.
     * When out is given and render is set, the body is also written as HTML: plain text through
     * html, HTML as is, enriched text converted, other parts as links to path and the part's key
     * when links is set; of alternatives only the last one that can be shown. A source that moves
     * to its next part with NextInputStreamException is read on. The last two arguments are false
     * and null in every call and are not used.
     */
    public static void decodeBody(InputStream source, OutputStream out, OutputStream html, HeaderList header, HeaderList fields, CharacterDecoder decoder, String charsetName, String path, EntityMemory entity, boolean render, boolean links, boolean reserved, Object unused) throws IOException, ParseException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[bufferLength];
        for (int n; ; ) {
            try {
                if ((n = source.read(b)) == -1) break;
            } catch (NextInputStreamException e) {
                continue;
            }
            buffer.write(b, 0, n);
        }
        byte[] body = buffer.toByteArray();
        if (decoder != null) body = decoder.decodeBuffer(new String(body, "8859_1"));
        else body = decodeTransfer(body, header.getHeaderValue("content-transfer-encoding"));
        String type = fields.getHeaderValue("content-type");
        if (type == null) type = header.getHeaderValue("content-type");
        try {
            if (type != null && type.trim().toLowerCase().startsWith("multipart/")) {
                decodeParts(new javax.mail.internet.MimeMultipart(new javax.mail.util.ByteArrayDataSource(body, type)),
                    type.trim().toLowerCase().startsWith("multipart/alternative"), out, html, charsetName,
                    path, entity, render && out != null, links, new int[1]);
                return;
            }
        } catch (javax.mail.MessagingException e) {
            throw new ParseException(e.toString(), 0);
        }
        OutputStream stored = entity.save("1", fields);
        try {
            stored.write(body);
        } finally {
            entity.closeStream(stored);
        }
        if (render && out != null) renderPart(type, body, null, out, html, charsetName, path, "1", links);
    }

    /**
     * Undoes a transfer encoding through MimeUtility; an unknown encoding leaves the data as it is.
     */
    static byte[] decodeTransfer(byte[] data, String encoding) throws IOException {
        if (encoding == null) return data;
        try {
            return javax.mail.internet.MimeUtility.decode(new java.io.ByteArrayInputStream(data), encoding.trim()).readAllBytes();
        } catch (javax.mail.MessagingException e) {
            return data;
        }
    }

    /**
     * Stores and renders the parts of a multipart body for decodeBody; count holds the last key.
     */
    static void decodeParts(javax.mail.internet.MimeMultipart multipart, boolean alternative, OutputStream out, OutputStream html, String charsetName, String path, EntityMemory entity, boolean render, boolean links, int[] count) throws IOException, ParseException, javax.mail.MessagingException {
        int shown = -1;
        for (int i = 0; alternative && i < multipart.getCount(); i++)
            if (multipart.getBodyPart(i).isMimeType("text/*") || multipart.getBodyPart(i).isMimeType("multipart/*")) shown = i;
        for (int i = 0; i < multipart.getCount(); i++) {
            javax.mail.internet.MimeBodyPart part = (javax.mail.internet.MimeBodyPart) multipart.getBodyPart(i);
            String type = part.getContentType();
            boolean show = render && (!alternative || i == shown);
            if (part.isMimeType("multipart/*")) {
                decodeParts(new javax.mail.internet.MimeMultipart(new javax.mail.util.ByteArrayDataSource(part.getInputStream(), type)),
                    part.isMimeType("multipart/alternative"), out, html, charsetName, path, entity, show, links, count);
                continue;
            }
            // The data is stored decoded, so its transfer encoding is dropped from the header lines.
            HeaderList headers = new HeaderList();
            for (java.util.Enumeration<javax.mail.Header> e = part.getAllHeaders(); e.hasMoreElements(); ) {
                javax.mail.Header h = e.nextElement();
                if (!h.getName().equalsIgnoreCase("content-transfer-encoding"))
                    headers.append(new Header(h.getName(), javax.mail.internet.MimeUtility.unfold(h.getValue()).trim()));
            }
            byte[] data = part.getInputStream().readAllBytes();
            String key = String.valueOf(++count[0]);
            OutputStream stored = entity.save(key, new HeaderList());
            try {
                sendHeaderList(stored, headers);
                stored.write(data);
            } finally {
                entity.closeStream(stored);
            }
            if (show) renderPart(type, data, part.getFileName(), out, html, charsetName, path, key, links);
        }
    }

    /**
     * Writes one decoded body or part as HTML for decodeBody, text in its own charset converted
     * to charsetName.
     */
    static void renderPart(String type, byte[] data, String name, OutputStream out, OutputStream html, String charsetName, String path, String key, boolean links) throws IOException {
        String charset = null;
        try {
            javax.mail.internet.ContentType contentType = new javax.mail.internet.ContentType(type != null ? type : "text/plain");
            charset = contentType.getParameter("charset");
            type = contentType.getBaseType().toLowerCase();
        } catch (javax.mail.internet.ParseException e) {
            type = "application/octet-stream";
        }
        charset = charset != null ? javax.mail.internet.MimeUtility.javaCharset(charset) : "8859_1";
        String text = new String(data, java.nio.charset.Charset.isSupported(charset) ? charset : "8859_1");
        if (type.equals("text/plain")) {
            writeBytes(html, text + '\0', charsetName);
        } else if (type.equals("text/html")) {
            writeBytes(out, text, charsetName);
        } else if (type.equals("text/enriched")) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            writeBytes(bytes, text, charsetName);
            Enriched2HtmlInputStream.convert(new java.io.ByteArrayInputStream(bytes.toByteArray()), out, charsetName);
        } else if (links && path != null) {
            writeBytes(out, "<a href=\"" + htmlString(path + key) + "\">" + htmlString(name != null ? name : type) + "</a><br>\n", charsetName);
        }
    }

    // 2.5 Parameter, argument and quoting helpers

    public static String getParameter(Map<String, ?> params, String name) {
        return null;
    }

    public static String getParameterValue(String[] values) {
        return null;
    }

    public static String getParameters(String value, Map<String, ? super String> params) {
        return null;
    }

    public static String getParameters(String value, Map<String, ? super String> params, boolean lowerCase) {
        return null;
    }

    public static String getParameters(String value, Map<String, ? super String> params, boolean lowerCase, Vector<? super Assignment> list) {
        return null;
    }

    public static String getArguments(String value, Map<String, ? super String> args) {
        return null;
    }

    public static String getArguments(String value, Map<String, ? super String> args, Vector<? super Assignment> list) {
        return null;
    }

    public static void parse(String value, Map<String, ? super String> map, String delimiters, boolean lowerCase) {
        throw new UnsupportedOperationException();
    }

    public static String unquoteString(String s) {
        return null;
    }

    public static String unquoteSimpleString(String s) {
        return null;
    }

    public static String uncommentString(String s) {
        return null;
    }

    // 2.6 URL, path and LDAP escaping

    public static String encode(String s, String charsetName) {
        return null;
    }

    public static String decode(String s) {
        return null;
    }

    public static String encodePath(String path) {
        return null;
    }

    public static String decodePath(String path) {
        return null;
    }

    public static String escapeFilter(String s) {
        return null;
    }

    // 2.7 MIME encoded-words

    public static String encodeWords(String s) {
        return null;
    }

    public static String decodeWords(String s) {
        return null;
    }

    // 2.8 Line reading and stream filters

    /**
     * Reads one line byte by byte, never ahead, and answers it without its CRLF or LF, decoded as
     * ISO-8859-1; null at end of stream when nothing was read.
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') s.append((char) c);
        if (c == -1 && s.length() == 0) return null;
        if (s.length() > 0 && s.charAt(s.length() - 1) == '\r') s.setLength(s.length() - 1);
        return s.toString();
    }

    /**
     * A dot-terminated multi-line reply (POP3, NNTP, gopher): a leading ".." becomes ".", and the
     * line holding only "." is consumed and ends the stream. Nothing past it is read, and closing
     * leaves in open.
     */
    public static InputStream getDotInputStream(InputStream in) {
        return new LineInputStream(in, LineInputStream.DOT);
    }

    /**
     * Doubles a dot that begins a line (SMTP and NNTP transparency). The final "." line is sent by
     * the caller.
     */
    public static ConvertOutputStream getDotOutputStream(OutputStream out) {
        return new ConvertOutputStream(out, "\n.", "\n..");
    }

    /**
     * Network virtual terminal text to local text: CRLF becomes LF and CR NUL becomes CR.
     */
    public static InputStream getTelnetInputStream(InputStream in) {
        return new LineInputStream(in, LineInputStream.TELNET);
    }

    /**
     * Local text to network virtual terminal text: LF becomes CRLF and a lone CR becomes CR NUL.
     */
    public static OutputStream getTelnetOutputStream(OutputStream out) {
        return new java.io.FilterOutputStream(out) {
            boolean cr = false;

            public void write(int b) throws IOException {
                b &= 0xff;
                if (this.cr && b != '\n') this.out.write(0);
                if (b == '\n' && !this.cr) this.out.write('\r');
                this.out.write(b);
                this.cr = b == '\r';
            }

            public void flush() throws IOException {
                if (this.cr) this.out.write(0);
                this.cr = false;
                this.out.flush();
            }
        };
    }

    /**
     * Normalises line ends to LF: CRLF and a lone CR become LF.
     */
    public static InputStream getTextInputStream(InputStream in) {
        return new LineInputStream(in, LineInputStream.TEXT);
    }

    /**
     * The line filters of getDotInputStream, getTelnetInputStream and getTextInputStream. Each
     * byte is read singly with at most one byte of look-ahead, kept in next.
     */
    static class LineInputStream extends java.io.FilterInputStream {

        static final int DOT = 0, TELNET = 1, TEXT = 2;

        int mode, next = -2;
        boolean start = true, done = false;

        LineInputStream(InputStream in, int mode) {
            super(in);
            this.mode = mode;
        }

        int get() throws IOException {
            int c = this.next != -2 ? this.next : this.in.read();
            this.next = -2;
            return c;
        }

        public int read() throws IOException {
            if (this.done) return -1;
            int c = get();
            if (this.mode == DOT) {
                if (this.start && c == '.') {
                    if ((c = get()) == '\r') {
                        if ((this.next = this.in.read()) == '\n' || this.next == -1) c = -1;
                    }
                    if (c == '\n' || c == -1) {
                        this.done = true;
                        return -1;
                    }
                }
                this.start = c == '\n';
            } else if (c == '\r') {
                int d = get();
                if (d == '\n' || this.mode == TELNET && d == 0) return this.mode == TEXT ? '\n' : d == 0 ? '\r' : '\n';
                this.next = d;
                if (this.mode == TEXT) return '\n';
            }
            if (c == -1) this.done = true;
            return c;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = 0, c;
            // Stops early rather than wait for bytes that may not come yet.
            while (n < len && (n == 0 || this.next != -2 || this.in.available() > 0) && (c = read()) != -1)
                b[off + n++] = (byte) c;
            return n == 0 && len > 0 ? -1 : n;
        }

        public long skip(long n) throws IOException {
            long i = 0;
            while (i < n && read() != -1) i++;
            return i;
        }

        public int available() throws IOException {
            return this.done ? 0 : this.next != -2 ? 1 : 0;
        }

        public boolean markSupported() {
            return false;
        }

        public void close() {
            this.done = true;
        }
    }

    // 2.9 Dates

    /** The HTTP-date format. */
    public static final DateFormat dateFormat = null;

    public static String format(Date d) {
        return null;
    }

    public static Date parse(String s) {
        return null;
    }

    public static String generalizedTime(long millis) {
        return null;
    }

    public static long parseGeneralizedTime(String s) {
        throw new UnsupportedOperationException();
    }

    // 2.10 Files and database

    public static FileNameMap readMimeMap(String path, Object x) throws IOException, ParseException {
        return null;
    }

    public static void initializeDatabase(Connection c, Reader script, String fileName, ServletContext ctx, Object x, boolean verbose) throws IOException, SQLException, ParseException {
        throw new UnsupportedOperationException();
    }

}
