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

    public static OutputStream getHtmlOutputStream(OutputStream out, Map<String, String> servletPathTable, String charsetName) {
        return null;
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

    // 2.3 Tag scanning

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
