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
