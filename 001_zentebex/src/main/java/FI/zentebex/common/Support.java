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

    // 2.2 HTML / XML escaping and text to HTML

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

    public static OutputStream getHtmlOutputStream(OutputStream out, Map<String, String> servletPathTable, String charsetName) {
        return null;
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

    public static void readHeaderList(InputStream in, HeaderList list) throws IOException, ParseException {
        throw new UnsupportedOperationException();
    }

    public static void sendHeaderList(OutputStream out, HeaderList list) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void sendHeaderList(OutputStream out, HeaderList list, int option) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void sendMessage(OutputStream out, HeaderList list) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void copyHeaderList(HeaderList from, HeaderList to) {
        throw new UnsupportedOperationException();
    }

    public static void writeHeader(OutputStream out, OutputStream html, HeaderList header, String charsetName, boolean all) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static CharacterDecoder getHeader(HeaderList header, HeaderList fields) {
        return null;
    }

    public static void decodeBody(InputStream source, OutputStream out, OutputStream html, HeaderList header, HeaderList fields, CharacterDecoder decoder, String charsetName, String path, EntityMemory entity, boolean b1, boolean b2, boolean b3, Object x) throws IOException, ParseException {
        throw new UnsupportedOperationException();
    }

    // 2.5 Parameter, argument and quoting helpers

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

    // 2.6 URL, path and LDAP escaping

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

    // 2.7 MIME encoded-words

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

    // 2.8 Line reading and stream filters

    public static String readLine(InputStream in) throws IOException {
        return null;
    }

    public static InputStream getDotInputStream(InputStream in) {
        return null;
    }

    public static ConvertOutputStream getDotOutputStream(OutputStream out) {
        return null;
    }

    public static InputStream getTelnetInputStream(InputStream in) {
        return null;
    }

    public static OutputStream getTelnetOutputStream(OutputStream out) {
        return null;
    }

    public static InputStream getTextInputStream(InputStream in) {
        return null;
    }

    // 2.9 Dates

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
     * Parses an RFC 1123, RFC 850 or cookie, asctime or RFC 822 date; null when it is none or
     * s is null.
     */
    public static Date parse(String s) {
        if (s == null) return null;
        s = s.trim().replaceAll("\\s+", " ");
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

    // 2.10 Files and database

    /**
     * Reads a mime_types file: '#' comment lines and lines "type [.]mimeName:servlet ..."=ext ...
     * The map gives the type of a file name's extension, ignoring case, or null. When x is a
     * Map it also receives, per type with a conversion chain, the Vector of its step strings.
     * @exception ParseException for a malformed line
     */
    public static FileNameMap readMimeMap(String path, Object x) throws IOException, ParseException {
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
                if (x instanceof Map && !steps.isEmpty()) ((Map<String, Object>)x).put(type, steps);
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
