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

    // Constants, diagnostics, small helpers

    /** Size of the I/O copy buffers. */
    public static final int bufferLength = 8192;

    /**
     * The stack trace of t as printed, for messages and logs.
     */
    public static String stackTrace(Throwable t) {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Writes s encoded in charsetName; a null charset writes one byte a character (ISO-8859-1).
     */
    public static void writeBytes(OutputStream out, String s, String charsetName) throws IOException {
        out.write(charsetName == null ? s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1) : s.getBytes(charsetName));
    }

    public static void loadLibrary(String name) {
        System.loadLibrary(name);
    }

    /**
     * Makes the socket layer ready before a socket factory is published: loads its native
     * library, so that a factory never hands out sockets that cannot work.
     */
    public static void prepare() {
        loadLibrary("FI_zentebex_own");
    }

    public static String toHexString(byte[] b) {
        return b != null ? java.util.HexFormat.of().formatHex(b) : "null";
    }

    public static String replace(String s, String from, String to) {
        return s.replace(from, to);
    }

    public static int compare(byte[] a, byte[] b) {
        return java.util.Arrays.compare(a, b);
    }

    public static final Comparator<String> stringComparator = String.CASE_INSENSITIVE_ORDER;

    /**
     * Reads a boolean parameter: true, yes, on and 1 are true; a missing value, false, no, off,
     * 0 and the empty string are false.
     * @exception ParseException for any other value
     */
    public static boolean isTrue(String value, String name) throws ParseException {
        if (value == null) return false;
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) return true;
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0") || v.equals("")) return false;
        throw new ParseException("Invalid value '" + value + "' for " + name, 0);
    }

    /**
     * The Java name of a MIME charset (quotes and a "charset=" prefix allowed), or null when
     * the charset is not supported.
     */
    public static String getCharacterEncoding(String charset) {
        String name = charset.trim();
        if (name.toLowerCase().startsWith("charset=")) name = name.substring(8).trim();
        name = unquoteString(name);
        try {
            return java.nio.charset.Charset.isSupported(name) ? java.nio.charset.Charset.forName(name).name() : null;
        } catch (java.nio.charset.IllegalCharsetNameException e) {
            return null;
        }
    }

    // HTML / XML escaping and text to HTML

    /**
     * Escapes text for HTML content and double-quoted attribute values; null gives "".
     */
    public static String htmlString(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void writeXmlString(Writer out, String s) throws IOException {
        writeXmlString(out, s, false);
    }

    /**
     * Writes s XML-escaped. A list item is one of several values joined by ';', so its own ';'
     * characters are left out.
     */
    public static void writeXmlString(Writer out, String s, boolean listItem) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': out.write("&amp;"); break;
            case '<': out.write("&lt;"); break;
            case '>': out.write("&gt;"); break;
            case '"': out.write("&quot;"); break;
            case '\'': out.write("&apos;"); break;
            case ';': if (!listItem) out.write(c); break;
            default: out.write(c);
            }
        }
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
        // Writes the text of an HTML page, e.g. to search it: tags, comments, scripts and style
        // sheets are left out, character references decoded.
        if (!in.markSupported())
            in = new java.io.BufferedInputStream(in);
        boolean[] stop = new boolean[1];
        for (int c; (c = in.read()) != -1; ) {
            if (c == '&') {
                if ((c = convert(in, stop)) != -1)
                    out.write(c);
                continue;
            }
            if (c != '<') {
                out.write(c);
                continue;
            }
            String end = null;
            if ((c = scanTag(in, "!--", false)) == 0) {
                // A comment ends at "-->"
                for (int dashes = 0; (c = in.read()) != -1 && (c != '>' || dashes < 2); )
                    dashes = c == '-' ? dashes + 1 : 0;
                continue;
            } else if (c != -2 && ((c = scanTag(in, "script", true)) == 0 || c == -2))
                end = "/script";
            else if (c != -2 && ((c = scanTag(in, "style", true)) == 0 || c == -2))
                end = "/style";
            while (c > -1 && c != '>')
                c = in.read();
            if (end != null) {
                while ((c = in.read()) != -1 && (c != '<' || (c = scanTag(in, end, false)) > 0))
                    ;
                while (c > -1 && c != '>')
                    c = in.read();
            }
        }
    }

    // Tag scanning

    /** Characters that end a tag name or an attribute. */
    private static final String tagSpace = "\0\t\n\r ";

    /**
     * Tests whether the tag name just after '<' in in is tag, ignoring case. in must support
     * mark and reset: the position after '<' is marked, and a further probe of the same tag
     * passes again as true to return there first.
     *
     * @return 0 if the name is followed by white space or '/' (consumed), so attributes may
     *         follow; -2 if it is followed by '>' (consumed); -1 at end of stream; else the
     *         character of tag where matching failed, or the character that followed the
     *         name, with in reset to the mark
     */
    public static int scanTag(InputStream in, String tag, boolean again) throws IOException {
        if (again)
            in.reset();
        in.mark(bufferLength);
        int c;
        for (int i = 0; i < tag.length(); i++) {
            if ((c = in.read()) == -1)
                return -1;
            if (Character.toLowerCase((char)c) != Character.toLowerCase(tag.charAt(i))) {
                in.reset();
                return tag.charAt(i);
            }
        }
        if ((c = in.read()) == '>')
            return -2;
        if (c == -1 || c == '/' || tagSpace.indexOf(c) != -1)
            return c == -1 ? -1 : 0;
        in.reset();
        return c;
    }

    /**
     * Reads the attributes of a tag up to and including its '>' into attrs: names in lower case,
     * values unquoted with character references decoded, "" for an attribute without a value.
     *
     * @return '>', or -1 at end of stream
     */
    public static int scanValues(InputStream in, Map<String, ? super String> attrs) throws IOException {
        int c = in.read();
        while (true) {
            while (c == '/' || tagSpace.indexOf(c) != -1 && c != -1)
                c = in.read();
            if (c == -1 || c == '>')
                return c;
            StringBuilder name = new StringBuilder();
            for (; c != -1 && c != '>' && c != '=' && c != '/' && tagSpace.indexOf(c) == -1; c = in.read())
                name.append((char)c);
            while (c != -1 && tagSpace.indexOf(c) != -1)
                c = in.read();
            StringBuilder value = new StringBuilder();
            if (c == '=') {
                while ((c = in.read()) != -1 && tagSpace.indexOf(c) != -1)
                    ;
                if (c == '"' || c == '\'') {
                    for (int quote = c; (c = in.read()) != -1 && c != quote; )
                        value.append((char)c);
                    if (c != -1)
                        c = in.read();
                } else
                    for (; c != -1 && c != '>' && tagSpace.indexOf(c) == -1; c = in.read())
                        value.append((char)c);
            }
            attrs.put(name.toString().toLowerCase(), convertValue(value.toString()));
        }
    }

    /** Decodes the character references of an attribute value. */
    private static String convertValue(String value) throws IOException {
        if (value.indexOf('&') == -1)
            return value;
        InputStream in = new java.io.ByteArrayInputStream(value.getBytes("8859_1"));
        StringBuilder s = new StringBuilder();
        boolean[] stop = new boolean[1];
        for (int c; (c = in.read()) != -1; )
            if (c != '&' || (c = convert(in, stop)) != -1)
                s.append((char)c);
        return s.toString();
    }

    /**
     * Decodes a character reference (&amp;name;, &amp;#NNN; or &amp;#xHH;) just after '&amp;' in
     * in, which must support mark and reset. A known name also ends without ';'.
     *
     * @param stop  stop[0] is set if the end of the stream was reached
     * @return the character, '&amp;' with in reset if the name is not known, or -1 for a
     *         malformed number, which is left out
     */
    public static int convert(InputStream in, boolean[] stop) throws IOException {
        in.mark(12);
        StringBuilder name = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && name.length() <= 8 && c < 128 &&
                (Character.isLetterOrDigit(c) || c == '#' && name.length() == 0))
            name.append((char)c);
        stop[0] = false;
        Integer code = entities.get(name.toString());
        if (name.length() > 1 && name.charAt(0) == '#') {
            try {
                code = name.charAt(1) == 'x' || name.charAt(1) == 'X' ?
                    Integer.valueOf(name.substring(2), 16) : Integer.valueOf(name.substring(1));
            } catch (NumberFormatException e) {
                code = -1;
            }
            if (code <= 0 || code > 0xffff)
                code = -1;
        } else if (code == null) {
            in.reset();
            return '&';
        }
        if (c == -1)
            stop[0] = true;
        else if (c != ';') {
            // The character after the name is not part of the reference
            in.reset();
            for (int i = 0; i < name.length(); i++)
                in.read();
        }
        return code;
    }

    /** Codes of the named character references: those of markup and ISO-8859-1. */
    private static final Map<String, Integer> entities = new java.util.HashMap<String, Integer>();

    static {
        String[] names = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr " +
            "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest " +
            "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml " +
            "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig " +
            "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml " +
            "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" ");
        for (int i = 0; i < names.length; i++)
            entities.put(names[i], 160 + i);
        entities.put("quot", (int)'"');
        entities.put("amp", (int)'&');
        entities.put("apos", (int)'\'');
        entities.put("lt", (int)'<');
        entities.put("gt", (int)'>');
    }

    // Header lists, messages, MIME bodies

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
            // the key goes before a query of the path (the servlet's host=)
            int query = path.indexOf('?') != -1 ? path.indexOf('?') : path.length();
            writeBytes(out, "<a href=\"" + htmlString(path.substring(0, query) + key + path.substring(query)) + "\">" + htmlString(name != null ? name : type) + "</a><br>\n", charsetName);
        }
    }

    // Parameter, argument and quoting helpers

    /**
     * The value of a query parameter as a string, the first one when it was given several
     * times, or null when it is absent.
     */
    public static String getParameter(Map<String, ?> params, String name) {
        Object value = params.get(name);
        if (value instanceof String[]) value = ((String[])value).length > 0 ? ((String[])value)[0] : null;
        else if (value instanceof java.util.List) value = ((java.util.List)value).isEmpty() ? null : ((java.util.List)value).get(0);
        return value != null ? value.toString() : null;
    }

    public static String getParameterValue(String[] values) {
        return values != null && values.length > 0 ? values[0] : null;
    }

    public static String getParameters(String value, Map<String, ? super String> params) {
        return getParameters(value, params, false, null);
    }

    public static String getParameters(String value, Map<String, ? super String> params, boolean lowerCase) {
        return getParameters(value, params, lowerCase, null);
    }

    /**
     * Parses a header value "main; n1=v1; n2="v 2"" and returns the main value, trimmed.
     * Parameters go with unquoted values to params and, as Assignments, in order to list. With
     * lowerCase the main value and the parameter names are lower-cased.
     */
    public static String getParameters(String value, Map<String, ? super String> params, boolean lowerCase, Vector<? super Assignment> list) {
        if (value == null) return null;
        int i = value.indexOf(';');
        if (i == -1) i = value.length();
        String main = value.substring(0, i).trim();
        parseItems(value, i + 1, ";", params, lowerCase, list);
        return lowerCase ? main.toLowerCase() : main;
    }

    /**
     * Parses name[=value] items separated by any of delimiters, from index i of s. Values may be
     * quoted strings, which can hold delimiters. Empty items are skipped.
     */
    private static void parseItems(String s, int i, String delimiters, Map<String, ? super String> params, boolean lowerCase, Vector<? super Assignment> list) {
        int n = s.length();
        while (i < n) {
            int start = i;
            while (i < n && s.charAt(i) != '=' && delimiters.indexOf(s.charAt(i)) == -1) i++;
            String name = s.substring(start, i).trim();
            if (lowerCase) name = name.toLowerCase();
            String raw = null;
            if (i < n && s.charAt(i) == '=') {
                start = ++i;
                boolean quote = false;
                for (; i < n; i++) {
                    char c = s.charAt(i);
                    if (c == '"') quote = !quote;
                    else if (c == '\\' && quote) i++;
                    else if (!quote && delimiters.indexOf(c) != -1) break;
                }
                raw = s.substring(start, Math.min(i, n)).trim();
            }
            i++;
            if (raw == null && name.equals("")) continue;
            String v = raw != null ? unquoteString(raw) : "";
            if (params != null) params.put(name, v);
            if (list != null) list.addElement(new Assignment(name, v, raw != null && raw.startsWith("\"")));
        }
    }

    public static String getArguments(String value, Map<String, ? super String> args) {
        return getArguments(value, args, null);
    }

    /**
     * Parses an authentication value "token n1=v1, n2="v2"" and returns the leading token (a
     * scheme, or token68 credentials), "" when the value starts with a parameter, or null for
     * an empty value. The comma-separated parameters go to args and list as in getParameters.
     */
    public static String getArguments(String value, Map<String, ? super String> args, Vector<? super Assignment> list) {
        if (value == null || (value = value.trim()).equals("")) return null;
        int n = value.length(), i = 0, j;
        while (i < n && ",= \t".indexOf(value.charAt(i)) == -1) i++;
        for (j = i; j < n && value.charAt(j) == '='; j++);
        // Trailing '=' characters end a token68 value; a '=' followed by more text starts a parameter.
        if (j > i) i = j == n || value.charAt(j) == ',' || Character.isWhitespace(value.charAt(j)) ? j : 0;
        parseItems(value, i, ",", args, false, list);
        return value.substring(0, i);
    }

    /**
     * Splits value at any of delimiters into name=value pairs, all of which go to map; values
     * are trimmed and unquoted, a name without '=' maps to "".
     */
    public static void parse(String value, Map<String, ? super String> map, String delimiters, boolean lowerCase) {
        parseItems(value, 0, delimiters, map, lowerCase, null);
    }

    /**
     * Removes the quotes and backslash escapes of a quoted-string; other text is only trimmed.
     */
    public static String unquoteString(String s) {
        s = s.trim();
        if (s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i < s.length() - 2) c = s.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Removes one pair of enclosing double quotes, without escape processing.
     */
    public static String unquoteSimpleString(String s) {
        s = s.trim();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * Removes RFC 822 comments, which may nest, outside quoted strings, and trims the rest.
     */
    public static String uncommentString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int depth = 0;
        boolean quote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                if (depth == 0) sb.append(c).append(s.charAt(i + 1));
                i++;
                continue;
            }
            if (!quote && c == '(') depth++;
            else if (!quote && c == ')' && depth > 0) depth--;
            else if (depth == 0) {
                if (c == '"') quote = !quote;
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    // URL, path and LDAP escaping

    /**
     * Form-encodes s (UTF-8 for a null charset) so that it can stand as a file name or one path
     * segment.
     */
    public static String encode(String s, String charsetName) {
        return java.net.URLEncoder.encode(s, charsetName != null ? java.nio.charset.Charset.forName(charsetName) : java.nio.charset.StandardCharsets.UTF_8).replace("*", "%2A");
    }

    /**
     * Reverses encode(s, null): %xx and '+' are decoded; a '%' without two hex digits stays.
     */
    public static String decode(String s) {
        return percentDecode(s, true);
    }

    /**
     * Percent-encodes a URL path in UTF-8, keeping '/'.
     */
    public static String encodePath(String path) {
        StringBuilder sb = new StringBuilder(path.length() + 16);
        byte[] b = path.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~!$'()*+,=@/".indexOf(c) != -1) sb.append((char)c);
            else sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
        }
        return sb.toString();
    }

    /**
     * Reverses encodePath: %xx is decoded, '+' stays.
     */
    public static String decodePath(String path) {
        return percentDecode(path, false);
    }

    private static String percentDecode(String s, boolean plus) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (int i = 0, n = s.length(); i <= n; i++) {
            int h, l;
            if (i + 2 < n && s.charAt(i) == '%' && (h = Character.digit(s.charAt(i + 1), 16)) >= 0 && (l = Character.digit(s.charAt(i + 2), 16)) >= 0) {
                bytes.write(h << 4 | l);
                i += 2;
                continue;
            }
            // Bytes are decoded together, so that a character may span several escapes.
            if (bytes.size() > 0) {
                sb.append(new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
                bytes.reset();
            }
            if (i < n) sb.append(plus && s.charAt(i) == '+' ? ' ' : s.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Escapes a value for an LDAP search filter (RFC 4515).
     */
    public static String escapeFilter(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': sb.append("\\5c"); break;
            case '*': sb.append("\\2a"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\0': sb.append("\\00"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // MIME encoded-words

    /**
     * Encodes runs of words with non-ASCII characters as RFC 2047 encoded-words in UTF-8; a run
     * is encoded as a whole, so the spaces inside it survive decoding. ASCII text stays as is.
     */
    public static String encodeWords(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\S*[^\\x00-\\x7f]\\S*(\\s+\\S*[^\\x00-\\x7f]\\S*)*").matcher(s);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        try {
            while (m.find()) {
                sb.append(s, last, m.start()).append(javax.mail.internet.MimeUtility.encodeText(m.group(), "UTF-8", null));
                last = m.end();
            }
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
        return sb.append(s, last, s.length()).toString();
    }

    /**
     * Decodes RFC 2047 encoded-words; text that cannot be decoded is returned as is.
     */
    public static String decodeWords(String s) {
        try {
            return s != null ? javax.mail.internet.MimeUtility.decodeText(s) : null;
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    // Line reading and stream filters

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

    // Dates

    /** The HTTP-date format; its format and parse methods are synchronized. */
    public static final DateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US) {
        {
            setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        }

        public synchronized StringBuffer format(Date date, StringBuffer sb, java.text.FieldPosition pos) {
            return super.format(date, sb, pos);
        }

        public synchronized Date parse(String text, java.text.ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    public static String format(Date d) {
        return dateFormat.format(d);
    }

    /**
     * Parses an RFC 1123, RFC 850 or cookie, asctime or RFC 822 date (its comments left out);
     * null when it is none or s is null.
     */
    public static Date parse(String s) {
        if (s == null) return null;
        s = uncommentString(s).replaceAll("\\s+", " ");
        // The week day is redundant; RFC 850 and cookie dates spell it out.
        int comma = s.indexOf(',');
        if (comma != -1) s = s.substring(comma + 1).trim();
        for (int i = 0; i < datePatterns.length; i++) {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(datePatterns[i], java.util.Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d;
        }
        return null;
    }

    // A two-letter year pattern also reads four-digit years as they are.
    private static final String[] datePatterns = {"d MMM yy HH:mm:ss z", "d-MMM-yy HH:mm:ss z", "EEE MMM d HH:mm:ss yy", "d MMM yy HH:mm z"};

    /**
     * LDAP GeneralizedTime in UTC with milliseconds, fixed width so that strings compare as
     * the times do.
     */
    public static String generalizedTime(long millis) {
        return generalizedTimeFormat.format(java.time.Instant.ofEpochMilli(millis));
    }

    private static final java.time.format.DateTimeFormatter generalizedTimeFormat = java.time.format.DateTimeFormatter.ofPattern("uuuuMMddHHmmss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);

    /**
     * Reads a GeneralizedTime; seconds, fraction and zone (Z or +-hh[mm], UTC if absent) are
     * optional. -1 when s is invalid.
     */
    public static long parseGeneralizedTime(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)?(?:[.,](\\d+))?(Z|[+-]\\d\\d(?:\\d\\d)?)?").matcher(s != null ? s.trim() : "");
        if (!m.matches()) return -1;
        try {
            String fraction = m.group(7) != null ? (m.group(7) + "00").substring(0, 3) : "0";
            String zone = m.group(8) != null ? m.group(8) : "Z";
            return java.time.LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) != null ? Integer.parseInt(m.group(6)) : 0)
                .toInstant(java.time.ZoneOffset.of(zone)).toEpochMilli() + Integer.parseInt(fraction);
        } catch (java.time.DateTimeException e) {
            return -1;
        }
    }

    // Files and database

    /**
     * Reads a mime_types file: '#' comment lines and lines "type [.]mimeName:servlet ..."=ext ...
     * The map gives the type of a file name's extension, ignoring case, or null. When chains is a
     * Map it also receives, per type with a conversion chain, the Vector of its step strings.
     * @exception ParseException for a malformed line
     */
    public static FileNameMap readMimeMap(String path, Object chains) throws IOException, ParseException {
        final Map<String, String> types = new java.util.HashMap<String, String>();
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(path));
        try {
            String line;
            for (int number = 1; (line = reader.readLine()) != null; number++) {
                line = line.trim();
                if (line.equals("") || line.startsWith("#")) continue;
                int i = line.indexOf("\"=");
                java.util.StringTokenizer tokens = new java.util.StringTokenizer(i > 0 ? line.substring(1, i) : "");
                if (!line.startsWith("\"") || !tokens.hasMoreTokens())
                    throw new ParseException("Invalid line " + number + " in " + path + ": " + line, number);
                String type = tokens.nextToken();
                Vector<String> steps = new Vector<String>();
                while (tokens.hasMoreTokens()) steps.addElement(tokens.nextToken());
                if (chains instanceof Map && !steps.isEmpty()) ((Map<String, Object>)chains).put(type, steps);
                tokens = new java.util.StringTokenizer(line.substring(i + 2));
                while (tokens.hasMoreTokens()) {
                    String extension = tokens.nextToken().toLowerCase();
                    types.put(extension.startsWith(".") ? extension.substring(1) : extension, type);
                }
            }
        } finally {
            reader.close();
        }
        return new FileNameMap() {
            public String getContentTypeFor(String fileName) {
                return types.get(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
            }
        };
    }

    /**
     * Runs an SQL script: statements end with ';' at the end of a line, lines starting with
     * "--" or '#' are comments. With verbose each statement is logged.
     * @exception ParseException when the last statement has no ';'
     */
    public static void initializeDatabase(Connection c, Reader script, String fileName, ServletContext ctx, Object x, boolean verbose) throws IOException, SQLException, ParseException {
        java.io.BufferedReader reader = new java.io.BufferedReader(script);
        java.sql.Statement statement = c.createStatement();
        try {
            StringBuilder sql = new StringBuilder();
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                String t = line.trim();
                if (t.startsWith("--") || t.startsWith("#") || t.equals("") && sql.length() == 0) continue;
                sql.append(line).append('\n');
                if (!t.endsWith(";")) continue;
                String s = sql.toString().trim();
                s = s.substring(0, s.length() - 1).trim();
                sql.setLength(0);
                if (s.equals("")) continue;
                if (verbose) ctx.log(fileName + ":" + number + ": " + s);
                statement.execute(s);
            }
            if (sql.toString().trim().length() > 0)
                throw new ParseException("Statement without ';' at the end of " + fileName, number);
        } finally {
            statement.close();
        }
    }

}
