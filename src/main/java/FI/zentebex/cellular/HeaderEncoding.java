/*
 * Converts lists of text name/value headers to a compact binary form and back, using numeric codes
 * from tables that initialize loads out of six text files, read from a directory or from
 * class-path resources. Each known header field and parameter carries an Encoder, chosen by type
 * name from the static encoders map. encode sorts known fields by code page and code, writes the
 * content type first and hands each value to its encoder. decode walks the bytes, switching pages
 * and dispatching on field codes. The static helpers below are the shared primitives (integers,
 * value lengths, strings, dates, versions, quality factors, parameter lists), and every table they
 * use is static, so encode and decode depend on initialize having run.
 */
package FI.zentebex.cellular;

import FI.zentebex.common.Assignment;
import FI.zentebex.common.BASE64Decoder;
import FI.zentebex.common.BASE64Encoder;
import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.LimitInputStream;
import FI.zentebex.common.Support;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class HeaderEncoding {
    
    /**
     * Written before a code page number above 31, because the single bytes 1 to 31 already select
     * pages 1 to 31 directly (see encode and decode).
     */
    static final int SHIFT_DELIMETER = 127;
    /**
     * Value lengths below 31 fit in one byte; this byte instead announces that a uintvar length
     * follows. In decode, bytes up to this value are also page selectors, and in decodeStart
     * without context they are long-integer octet counts.
     */
    static final int LENGTH_QUOTE = 31;
    /**
     * Marker byte placed before a string whose first character would otherwise read as a length or
     * integer (below 32, or 127 and up); decodeString skips it.
     */
    static final int QUOTE = 127;
    /**
     * Type bytes used by the "range" encoder: one for a first-last range and one for a suffix
     * range that gives only a count of final bytes.
     */
    static final int BYTE_RANGE = 128;
    static final int SUFFIX_BYTE_RANGE = BYTE_RANGE + 1;
    /**
     * Type bytes for "retry_after". They reuse the range values without conflict, since each pair
     * is only ever read by its own encoder.
     */
    static final int ABSOLUTE_TIME = BYTE_RANGE;
    static final int RELATIVE_TIME = BYTE_RANGE + 1;

    static String code_out_of_range = "Code out of range";
    static String invalid_format = "Invalid format";
    static String unknown_code = "Unknown code";
    static String unexp_token = "Unexpected token";

    /**
     * Entry named "content-type" in header_field.table, treated specially by encode and decode: it
     * is always written first and is implied in upper mode. It stays null if the table has no such
     * name.
     */
    static HeaderField contentTypeHeaderField;
    /**
     * Outer index is code page minus one (16 slots), inner index is field code; unused slots are
     * null. Only fields with a page above 0 are placed here.
     */
    static Vector<Vector<HeaderField>> headerFieldVector;
    /**
     * Code-indexed Parameter objects of the "general" context; decodeStart uses it to turn a
     * parameter code back into its name and encoder.
     */
    static Vector<Object> parameterVector;
    /**
     * These four vectors hold name strings rather than Parameter objects, indexed by code (charset
     * by the low 8 bits of its code). This is why the decoders handle both element kinds.
     */
    static Vector<Object> contentTypeVector;
    static Vector<Object> charsetVector;
    static Vector<Object> languageVector;
    static Vector<Object> methodVector;
    /**
     * Keys in every table are lower-cased names and most lookups lower-case as well;
     * encodeParameters is the exception and looks up the assignment name exactly as given.
     */
    static Hashtable<String, HeaderField> headerFieldTable;
    static Hashtable<String, Parameter> parameterTable;
    static Hashtable<String, Parameter> contentTypeTable;
    static Hashtable<String, Parameter> charsetTable;
    static Hashtable<String, Parameter> languageTable;
    static Hashtable<String, Parameter> methodTable;

    /**
     * Maps the lower-cased encoding type names used in the table files to shared encoder
     * instances, and initialize rejects any type name missing here. One instance serves every
     * field and parameter naming that type. Context encoders also receive the parameter table and
     * vector built for their context.
     */
    static Hashtable<String, Encoder> encoders = new Hashtable<>();
    static {
        // Its unit methods are empty. Its instance serves as the context whose parameter table and
        // vector become the global parameterTable and parameterVector.
        encoders.put("general", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value) {
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                                               throws IOException {
            }
        });
        // Both unit methods are empty, so no value bytes are produced or consumed here.
        encoders.put("ignore", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value) {
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                                               throws IOException {
            }
        });
        // Accepts only an empty value and throws otherwise. Decoding always throws because a value
        // is never expected.
        encoders.put("none", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                if (!value.equals("")) throw new EncodingException("No value allowed");
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws DecodingException {
                throw new DecodingException("No value allowed");
            }
        });
        // The text is parsed as a long, so non-numeric text throws NumberFormatException. Values
        // under 128 become one byte; larger ones become a length-prefixed long integer.
        encoders.put("integer", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                                             throws IOException {
                super.encode(os, code);
                encodeInteger(os, Long.parseLong(value));
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeInteger(is));
            }
        });
        // Values above 127 make encodeShortInteger throw an Overflow EncodingException.
        encoders.put("short_integer", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                encodeShortInteger(os, Integer.parseInt(value));
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeShortInteger(is));
            }
        });
        // Always written with a count octet, even for small values: 0 is written as 01 00.
        encoders.put("long_integer", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                                             throws IOException {
                super.encode(os, code);
                encodeLongInteger(os, Long.parseLong(value));
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeLongInteger(is));
            }
        });
        // Example: 300 is written as 82 2C; see encodeUIntVar.
        encoders.put("variable_length_integer", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                                             throws IOException {
                super.encode(os, code);
                encodeUIntVar(os, Long.parseLong(value));
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                                             throws IOException {
                sb.append(decodeUIntVar(is));
            }
        });
        // Date text goes through Support.parse and is stored as whole seconds since the epoch, so
        // any sub-second part is lost. Decoding prints the result with Support.dateFormat.
        encoders.put("date", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                                             throws IOException {
                super.encode(os, code);
                encodeDate(os, value);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(Support.dateFormat.format(decodeDate(is)));
            }
        });
        // The Assignment overload, used for parameter values, keeps a quoted value marked with a
        // leading quote byte. The boolean decode overload restores the quotes and backslash
        // escapes.
        encoders.put("string", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                                             throws IOException {
                super.encode(os, code);
                encodeString(os, value);
            }
            public void encodeUnit(OutputStream os, int code, Assignment assignment)
                                                             throws IOException {
                super.encode(os, code);
                encodeString(os, assignment.value, assignment.quoted, true);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                                             throws IOException {
                sb.append(decodeString(is));
            }
            public void decodeUnit(InputStream is, StringBuffer sb, boolean quotedValues)
                                                             throws IOException {
                sb.append(decodeString(is, quotedValues));
            }
        });
        // The value passes through Support.uncommentString before it is written. Decoding returns
        // the stored text as is, without reversing that call.
        encoders.put("comment_string", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                                             throws IOException {
                super.encode(os, code);
                encodeString(os, Support.uncommentString(value));
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                                             throws IOException {
                sb.append(decodeString(is));
            }
        });
        // Quotes are removed on encode and added back on decode, so the stored bytes hold only the
        // inner text.
        encoders.put("quoted_string", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                                             throws IOException {
                super.encode(os, code);
                encodeString(os, Support.unquoteString(value));
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                                             throws IOException {
                sb.append('"').append(decodeString(is)).append('"');
            }
        });
        // The value is a challenge: a scheme plus arguments that must include realm. Scheme, realm
        // string and remaining parameters are buffered first, because the value length has to be
        // written before them.
        encoders.put("authenticate", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Map arguments = new HashMap();
                Vector parameters = new Vector();
                String scheme = Support.getArguments(value, arguments, parameters);
                String realm;

                // A challenge is rejected if it has no scheme, no parameters or no realm argument.
                if (scheme == null || parameters.isEmpty() ||
                 (realm = (String)arguments.get("realm")) == null) throw new
                                         EncodingException("Invalid challenge " + value);
                encodeValue(baos, scheme, parameterTable);
                encodeString(baos, realm);
                // Realm is already written as its own string, so its assignment is dropped from
                // the list. Only the first match, compared without case, is removed.
                for (int i = 0; i < parameters.size(); i++) {
                    if (((Assignment)parameters.elementAt(i)).name.equalsIgnoreCase("realm")){
                        parameters.removeElementAt(i);
                        break;
                    }
                }
                encodeParameters(baos, parameters);
                // The code is written only after the whole buffer is built, so an
                // EncodingException from encodeParameters leaves the output stream untouched.
                super.encode(os, code);
                encodeValueLength(os, baos.size());
                baos.writeTo(os);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                // The length prefix bounds the reader, so decodeParameters stops at the end of the
                // value instead of reading the next field. Output looks like: scheme realm="r",
                // name=value.
                LimitInputStream lis = new LimitInputStream(is, decodeValueLength(is));
                sb.append(decodeValue(lis, parameterVector));
                sb.append(" realm=\"").append(decodeString(lis)).append('"');
                decodeParameters(lis, sb, ", ");
            }
        });
        // The text is a scheme, optionally followed by a space and credentials. Basic credentials
        // are Base64-decoded and stored as separate user and password strings. Other schemes store
        // a credentials token followed by parameters.
        encoders.put("authorization", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                StringTokenizer scheme = new StringTokenizer(value);
                String type, credentials;
                Vector parameters;

                if (!scheme.hasMoreTokens()) throw new
                                    EncodingException("Invalid authorization " + value);
                encodeValue(baos, type = scheme.nextToken(), parameterTable);
                if (scheme.hasMoreTokens()) {
                    parameters = new Vector();
                    // nextToken("") returns the rest of the text starting at the space after the
                    // scheme, so substring(1) drops exactly that one character.
                    credentials = Support.getArguments(scheme.nextToken("").substring(1),
                                                                   null, parameters);
                    if (type.equalsIgnoreCase("basic")) {
                        // The user ends at the first ':'; the password may hold more of them.
                        String[] userPass = new String(
                                         new BASE64Decoder().decodeBuffer(credentials)).split(":", 2);
                        encodeString(baos, userPass[0]);
                        if (userPass.length > 1) {
                            encodeString(baos, userPass[1]);
                        } else {
                            // With no colon, an empty password is still written as a lone
                            // terminator byte, so the decoder always finds two strings.
                            baos.write(0);
                        }
                    } else {
                        encodeString(baos, credentials);
                        encodeParameters(baos, parameters);
                    }
                }
                // As in "authenticate", the code goes out only after the value is fully built.
                super.encode(os, code);
                encodeValueLength(os, baos.size());
                baos.writeTo(os);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                LimitInputStream lis = new LimitInputStream(is, decodeValueLength(is));
                // Without context, a code byte gives a Parameter from the general vector; any
                // other byte starts a scheme string.
                Object start = decodeStart(lis, parameterVector, false);
                String scheme = start instanceof Parameter ? ((Parameter)start).name : (String)start;

                sb.append(scheme);
                // A value holding only the scheme ends right after it, so the remaining byte count
                // decides whether credentials follow.
                if (lis.getRemaining() > 0) {
                    sb.append(' ');
                    if (scheme.equalsIgnoreCase("basic")) {
                        // Rebuilds the Base64 token from user, a colon and password. Both
                        // conversions between text and bytes in this encoder use the platform
                        // default charset.
                        sb.append(new BASE64Encoder().encode(
                                                   (decodeString(lis) + ":" +
                                                    decodeString(lis)).getBytes()));
                    } else {
                        String credentials = decodeString(lis);
                        int length = sb.append(credentials).length();
                        decodeParameters(lis, sb, ", ");
                        // Parameters alone follow the scheme directly, as in "Digest realm=..."
                        if (credentials.equals("") && sb.length() > length) sb.delete(length, length + 2);
                    }
                }
            }
        });
        encoders.put("content_types", new ListEncoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                // A known type without parameters and with a code below 128 becomes one byte;
                // anything else becomes a length-prefixed block (see encodeValueWithParameters).
                encodeValueWithParameters(os, value, contentTypeTable);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeValueWithParameters(is, contentTypeVector));
            }
        });
        encoders.put("accept_charset", new ListEncoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                // The value is a name with an optional q parameter; see encodeValueWithQFactor for
                // the byte forms.
                encodeValueWithQFactor(os, value, charsetTable);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeValueWithQFactor(is, charsetVector));
            }
        });
        encoders.put("language", new ListEncoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                encodeValueWithQFactor(os, value, languageTable);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeValueWithQFactor(is, languageVector));
            }
        });
        encoders.put("methods", new ListEncoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                                             throws IOException {
                super.encode(os, code);
                // Known method names become an integer code; other names become a string.
                encodeValue(os, value, methodTable);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeValue(is, methodVector));
            }
        });
        // These list types use ListEncoder as it is, with no method overridden.
        encoders.put("ranges", new ListEncoder());
        // The value is a directive, optionally name=value. The general parameter table is used
        // both ways, and false means encodeSingleParameter makes no second lookup.
        encoders.put("cache_control", new ListEncoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                encodeSingleParameter(os, value, parameterTable, false);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                decodeSingleParameter(is, sb, parameterVector, false);
            }
        });
        encoders.put("connection", new ListEncoder());
        encoders.put("content_encoding", new ListEncoder());
        // Base64 text is decoded to raw bytes and stored behind a value length. For example, a
        // 16-byte digest takes 17 bytes after the code: a length byte of 16, then the digest.
        // Decoding re-encodes the bytes as Base64.
        encoders.put("md5", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                                             throws IOException {
                super.encode(os, code);
                byte[] data = new BASE64Decoder().decodeBuffer(value);
                encodeValueLength(os, data.length);
                os.write(data);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                int length = decodeValueLength(is);
                // The uintvar length is cast to int and can come out negative for huge values, so
                // that input is rejected here.
                if (length < 0) throw new DecodingException(invalid_format);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reading in chunks of at most 1024 bytes keeps a large declared length from
                // allocating a large buffer up front. A read may return fewer bytes than asked,
                // hence the loop.
                byte[] buffer = new byte[Math.min(length, 1024)];
                while (length > 0) {
                    int n = is.read(buffer, 0, Math.min(length, buffer.length));
                    if (n == -1) throw new EOFException();
                    baos.write(buffer, 0, n);
                    length -= n;
                }
                sb.append(new BASE64Encoder().encode(baos.toByteArray()));
            }
        });
        // Text like "bytes 0-499/1000". Only the first position and the complete length are
        // stored. The last position is parsed only to check that it is a number, because the
        // decoder rebuilds it from the body length.
        encoders.put("content_range", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                // Delimiters come back as tokens, so the token after "bytes" must be a single
                // space or tab, and each separator is checked as its own token below.
                StringTokenizer tok = new StringTokenizer(value, "\t -/", true);

                super.encode(os, code);
                if (!tok.hasMoreTokens() ||
                            !tok.nextToken().toLowerCase().equals("bytes") ||
                   !tok.hasMoreTokens() || !tok.nextToken().trim().equals("") ||
                   !tok.hasMoreTokens()) {
                    throw new EncodingException("Invalid content range");
                }
                long first = Long.parseLong(tok.nextToken());

                if (!tok.hasMoreTokens() || !tok.nextToken().trim().equals("-") ||
                                                           !tok.hasMoreTokens()) {
                    throw new EncodingException("Invalid content range, dash missing");
                }
                Long.parseLong(tok.nextToken()); // last
                if (!tok.hasMoreTokens() || !tok.nextToken().trim().equals("/") ||
                                                           !tok.hasMoreTokens()) {
                    throw new EncodingException("Invalid content range, slash missing");
                }
                long complete = Long.parseLong(tok.nextToken());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                encodeUIntVar(baos, first);
                encodeUIntVar(baos, complete);
                encodeValueLength(os, baos.size());
                baos.writeTo(os);
            }
            // format carries the body length passed to decode; -1 means it is unknown, and then
            // the range end cannot be rebuilt. Example: first 0, complete 1000 and a 500-byte body
            // decode as "bytes 0-499/1000".
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                if (format == -1)
                                        throw new DecodingException("Data body length is not specified");

                // The value length is read only to move past it; the two uintvars are then read
                // directly.
                decodeValueLength(is);
                long first = decodeUIntVar(is);
                long complete = decodeUIntVar(is);
                sb.append("bytes ").append(first).append('-').append(first +
                                              format - 1).append('/').append(complete);
            }
        });
        encoders.put("content_type", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                encodeValueWithParameters(os, value, contentTypeTable);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeValueWithParameters(is, contentTypeVector));
            }
        });
        // Entity tags (starting with W/, w/ or a quote) are stored as strings; any other text is
        // taken as a date.
        encoders.put("if_range", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException {
                super.encode(os, code);
                value = value.trim();
                if (value.startsWith("W/") || value.startsWith("w/") ||
                                                   value.startsWith("\"")) {
                    encodeString(os, value);
                } else {
                    encodeDate(os, value);
                }
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                // A date starts with its octet count, always below 31, while an entity tag string
                // starts with a printable byte or the QUOTE marker. The first byte therefore
                // decides which form was written.
                if ((format = is.read()) == -1) throw new EOFException();
                if (format < LENGTH_QUOTE) {
                    sb.append(Support.dateFormat.format(decodeDate(is, format)));
                } else {
                    sb.append(decodeString(is, format, false));
                }
            }
        });
        encoders.put("pragma", new ListEncoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                // Unlike cache_control, true is passed to both helpers: encodeSingleParameter may
                // fall back to the general table, and decoding reads codes inside a block from
                // parameterVector.
                encodeSingleParameter(os, value, parameterTable, true);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                decodeSingleParameter(is, sb, parameterVector, true);
            }
        });
        // Text is "bytes=first-last", "bytes=first-" or "bytes=-count". Each becomes a BYTE_RANGE
        // or SUFFIX_BYTE_RANGE byte followed by uintvars. "bytes=0-499" gives a 4-byte value: 80
        // 00 83 73.
        encoders.put("range", new ListEncoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                       throws IOException, EncodingException {
                StringTokenizer tok;

                // '=' and '-' come back as tokens, so the loop can tell a suffix range, which
                // starts with "-", from one that starts with a number.
                tok = new StringTokenizer(value, "=-", true);
                if (!tok.hasMoreTokens() ||
                            !tok.nextToken().equalsIgnoreCase("bytes") ||
                   !tok.hasMoreTokens() || !tok.nextToken().equals("=")) {
                    throw new EncodingException("Invalid range field " +
                                                                 value);
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (tok.hasMoreTokens()) {
                    String token = tok.nextToken();

                    if (token.equals("-")) {
                        if (!tok.hasMoreTokens()) {
                            throw new EncodingException("Invalid range field " +
                                                                         value);
                        }
                        baos.write(SUFFIX_BYTE_RANGE);
                        encodeUIntVar(baos, Long.parseLong(tok.nextToken()));
                    } else {
                        if (!tok.hasMoreTokens() || !tok.nextToken().equals("-")) {
                            throw new EncodingException("Invalid range field " +
                                                                         value);
                        }
                        baos.write(BYTE_RANGE);
                        encodeUIntVar(baos, Long.parseLong(token));
                        // The last position is optional; without it the range runs to the end.
                        if (tok.hasMoreTokens()) {
                            encodeUIntVar(baos, Long.parseLong(tok.nextToken()));
                        }
                    }
                }
                // A value naming no range, such as "bytes=", writes nothing at all, not even the
                // field code.
                if (baos.size() > 0) {
                    super.encode(os, code);
                    encodeValueLength(os, baos.size());
                    baos.writeTo(os);
                }
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                LimitInputStream lis = new LimitInputStream(is, decodeValueLength(is));
                int code = lis.read();

                if (code == -1) throw new EOFException();
                sb.append("bytes=");
                // After the type byte, the remaining byte count decides whether a last position
                // was stored.
                if (code == BYTE_RANGE) {
                    sb.append(decodeUIntVar(lis)).append('-');
                    if (lis.getRemaining() > 0) sb.append(decodeUIntVar(lis));
                } else if (code == SUFFIX_BYTE_RANGE) {
                    sb.append('-').append(decodeUIntVar(lis));
                } else {
                throw new DecodingException(unknown_code);
                }
            }
        });
        // Plain integers are relative seconds (RELATIVE_TIME, then an integer); any other text is
        // parsed as a date (ABSOLUTE_TIME, then seconds). For example, "120" gives length 02
        // followed by 81 F8.
        encoders.put("retry_after", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                                             throws IOException {
                super.encode(os, code);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    // code is reused to hold the seconds; the field code was already written
                    // above.
                    code = Integer.parseInt(value); 
                    baos.write(RELATIVE_TIME);
                    encodeInteger(baos, code);
                } catch (NumberFormatException e) {
                    baos.write(ABSOLUTE_TIME);
                    encodeDate(baos, value);
                }
                encodeValueLength(os, baos.size());
                baos.writeTo(os);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                // The length is read only to skip it; the type byte and the value follow directly.
                decodeValueLength(is);
                if ((format = is.read()) == -1) throw new EOFException();
                if (format == RELATIVE_TIME) {
                    sb.append(decodeInteger(is));
                } else if (format == ABSOLUTE_TIME) {
                    sb.append(Support.dateFormat.format(decodeDate(is)));
                } else {
                    throw new DecodingException(unknown_code);
                }
            }
        });
        encoders.put("transfer_encoding", new ListEncoder());
        // Text is "code [agent [text]]". A bare code is one short-integer byte (99 gives E3). With
        // more fields, the code, the agent and the text (or an empty string) are buffered behind a
        // value length. Codes above 127 throw Overflow.
        encoders.put("warning", new ListEncoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                StringTokenizer fields = new StringTokenizer(value);
                // Blank text writes nothing, not even the field code.
                if (!fields.hasMoreTokens()) return;
                int warnCode = Integer.parseInt(fields.nextToken());
                super.encode(os, code);
                if (!fields.hasMoreTokens()) {
                    encodeShortInteger(os, warnCode);
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    encodeShortInteger(baos, warnCode);
                    encodeString(baos, fields.nextToken());
                    if (fields.hasMoreTokens()) {
                        // Takes the rest after the agent and drops its leading delimiter. Quoted
                        // text is stored with a leading quote byte so the decoder can restore the
                        // quotes.
                        value = fields.nextToken("").substring(1).trim();
                        encodeString(baos, Support.unquoteString(value),
                                                       value.startsWith("\""), true);
                    } else {
                        baos.write(0);
                    }
                    encodeValueLength(os, baos.size());
                    baos.writeTo(os);
                }
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                if ((format = is.read()) == -1) throw new EOFException();
                // A bare code has its high bit set, while the long form starts with a length byte
                // below 128, so the first byte tells the two forms apart.
                if ((format & 128)!= 0) {
                    sb.append(decodeShortInteger(is, format));
                } else {
                    LimitInputStream lis = new LimitInputStream(is, decodeValueLength(is, format));
                    sb.append(decodeShortInteger(lis));
                    // The agent and the text each follow as a space-separated string, with quotes
                    // and escapes restored.
                    while (lis.getRemaining() > 0) {
                        sb.append(' ').append(decodeString(lis, true));
                    }
                }
            }
        });
        // The disposition must be a name in the general parameter table. Its code is always stored
        // as an integer inside a length-prefixed block, even without parameters, which sends
        // decodeValueWithParameters down its bounded path.
        encoders.put("content_disposition", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                Vector parameters = new Vector();
                String disposition = Support.getParameters(value, null, true, parameters);

                if (disposition == null) throw new
                                EncodingException("Invalid content-disposition " + value);
                Parameter p = parameterTable.get(disposition);
                if (p == null) throw new
                          EncodingException("Invalid content-disposition name " + disposition);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                encodeInteger(baos, p.code);
                encodeParameters(baos, parameters);
                super.encode(os, code);
                encodeValueLength(os, baos.size());
                baos.writeTo(os);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                // With context, decodeStart reads the length byte first; the inner code then
                // resolves to a Parameter in parameterVector.
                sb.append(decodeValueWithParameters(is, parameterVector));
            }
        });
        encoders.put("charset", new ListEncoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                encodeValue(os, value, charsetTable);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                // Charset codes can exceed 255, and decodeStart masks them the same way the
                // charset vector was filled.
                sb.append(decodeValue(is, charsetVector));
            }
        });
        // A quality of 1 (getQValue returns -1) writes nothing, not even the field code. Other
        // values store the getQValue number, so "0.5" gives 51, written as the byte 33.
        encoders.put("q_value", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                int qValue = getQValue(value);
                if (qValue == -1) return;
                super.encode(os, code);
                encodeUIntVar(os, qValue);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeQValue(is));
            }
        });
        // Numeric text becomes an integer and other text a string. The Assignment overload keeps a
        // quoted value as a string even when it looks numeric.
        encoders.put("untyped_value", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                encodeUntypedValue(os, value, false, false);
            }
            public void encodeUnit(OutputStream os, int code, Assignment assignment)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                encodeUntypedValue(os, assignment.value, assignment.quoted, true);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeUntypedValue(is, false));
            }
            public void decodeUnit(InputStream is, StringBuffer sb, boolean quotedString)
                                           throws IOException, DecodingException {
                sb.append(decodeUntypedValue(is, quotedString));
            }
        });
        encoders.put("version", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                // See encodeVersion for the one-byte form and its limits.
                encodeVersion(os, value);
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeVersion(is));
            }
        });
        // Text is a comma-separated list of names, possibly quoted. Each name is written as a
        // first-page field code or as a string, with no separators between them. An empty list
        // writes nothing.
        encoders.put("field_names", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                StringTokenizer fields = new StringTokenizer(
                                       Support.unquoteSimpleString(value), ",");
                if (!fields.hasMoreTokens()) return;
                super.encode(os, code);
                while (fields.hasMoreTokens()) {
                    encodeFieldName(os, fields.nextToken().trim());
                }
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                // The names carry no separators or count, so only a bounded reader can tell where
                // the list stops.
                if (!(is instanceof LimitInputStream)) {
                    throw new DecodingException("Encoder called illegally");
                }
                LimitInputStream lis = (LimitInputStream)is;
                // Output is the list in double quotes, with names joined by commas and no spaces.
                sb.append('"');
                if (lis.getRemaining() > 0) {
                    for (;;) {
                        sb.append(decodeFieldName(lis));
                        if (lis.getRemaining() <= 0) break;
                        sb.append(',');
                    }
                }
                sb.append('"');
            }
        });
        encoders.put("field_name", new Encoder() {
            public void encodeUnit(OutputStream os, int code, String value)
                                           throws IOException, EncodingException {
                super.encode(os, code);
                // One trimmed name, written as a field code or as a plain string.
                encodeFieldName(os, value.trim());
            }
            public void decodeUnit(InputStream is, StringBuffer sb, int format)
                                           throws IOException, DecodingException {
                sb.append(decodeFieldName(is));
            }
        });
    }

    /**
     * Accepts decimal, or hex with a 0x or 0X prefix, ignoring surrounding blanks: " 0x1F " gives
     * 31. Other text throws NumberFormatException.
     */
    public static int parseNumber(String value) {
        if ((value = value.trim().toLowerCase()).startsWith("0x")) {
            return Integer.parseInt(value.substring(2), 16);
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * Loads the six tables from files in location, or from class-path resources when location is
     * null. Each file lists entries of the form name = fields, with '#' comments and names
     * optionally in double quotes. IOException passes through unchanged; InitializationException
     * is rethrown with the file name and line.
     */
    public static void initialize(String location) throws IOException, InitializationException {
        String fileName = null;
        Reader reader = null;
        StreamTokenizer tok = null;
        Vector pageTable;
        HeaderField header;
        Parameter parameter;
        String name;
        String resources = "FI/zentebex/cellular/resources/";

        try {
            // Sixteen slots cover code pages 1 to 16; decode rejects page indexes above 15 to
            // match.
            headerFieldVector = new Vector();
            headerFieldVector.setSize(16);
            headerFieldTable = new Hashtable();

            if (location != null) {
                fileName = "header_field.table";
                reader = new FileReader(new File(location, fileName));
            } else {
                fileName = resources + "header_field.table";
                // Resources are read through the system class loader, relative to its root.
                reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream(fileName));
            }
            reader = new BufferedReader(reader);
            tok = new StreamTokenizer(reader);
            // Bytes 0 to 32 separate tokens and 33 to 255 form words; '=', '#' and '"' are set
            // afterwards, so their special roles override the word range.
            tok.resetSyntax();
            tok.whitespaceChars(0,  32);
            tok.wordChars(33,  255);
            tok.ordinaryChar('=');
            tok.commentChar('#');
            tok.quoteChar('"');

            // Entry form: name = page code encoding-type. The name may be a word or a quoted
            // string.
            while (tok.nextToken() != StreamTokenizer.TT_EOF) {
                if (tok.ttype != StreamTokenizer.TT_WORD && tok.ttype != '\"') {
                    throw new InitializationException(unexp_token);
                }
                name = tok.sval;
                if (tok.nextToken() != '=') {
                    throw new InitializationException(unexp_token);
                }
                header = new HeaderField(name);
                if (tok.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new InitializationException(unexp_token);
                }
                header.codePage = parseNumber(tok.sval);
                if (tok.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new InitializationException(unexp_token);
                }
                header.code = parseNumber(tok.sval);
                // Page 0 fields get a name entry but no vector slot, so they can be found by name,
                // yet encode skips them and decode cannot resolve them.
                if (header.codePage > 0) {
                    pageTable = headerFieldVector.elementAt(header.codePage - 1);
                    if (pageTable == null) {
                        headerFieldVector.setElementAt(pageTable = new Vector(),
                                                                  header.codePage - 1);
                    }
                    // Grows the page vector so the code becomes a valid index. Skipped codes stay
                    // null, and decode reports them as unknown.
                    if (pageTable.size() <= header.code) pageTable.setSize(header.code + 1);
                    pageTable.setElementAt(header, header.code);
                }
                if (tok.nextToken() != StreamTokenizer.TT_WORD && tok.ttype != '\"') {
                    throw new InitializationException(unexp_token);
                }
                // Type names are matched lower-cased against the encoders map.
                header.encoder = encoders.get(tok.sval.toLowerCase());
                if (header.encoder == null) {
                    throw new InitializationException("No encoding type " + tok.sval + " found");
                }
                headerFieldTable.put(name.toLowerCase(), header);
            }
            // Null when the file has no content-type entry.
            contentTypeHeaderField = headerFieldTable.get("content-type");

            if (location != null) {
                fileName = "parameter.table";
                reader = new FileReader(new File(location, fileName));
            } else {
                fileName = resources + "parameter.table";
                reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream(fileName));
            }
            reader = new BufferedReader(reader);
            tok = new StreamTokenizer(reader);
            tok.resetSyntax();
            tok.whitespaceChars(0, 32);
            tok.wordChars(33, 255);
            tok.ordinaryChar('=');
            tok.commentChar('#');
            tok.quoteChar('"');

            // Entry form: name = code encoding-type obligatory|optional context-type.
            while (tok.nextToken() != StreamTokenizer.TT_EOF) {
                if (tok.ttype != StreamTokenizer.TT_WORD && tok.ttype != '\"') {
                    throw new InitializationException(unexp_token);
                }
                name = tok.sval;
                if (tok.nextToken() != '=') {
                    throw new InitializationException(unexp_token);
                }
                parameter = new Parameter(name);
                if (tok.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new InitializationException(unexp_token);
                }
                parameter.code = parseNumber(tok.sval);
                if (tok.nextToken() != StreamTokenizer.TT_WORD && tok.ttype != '\"') {
                    throw new InitializationException(unexp_token);
                }
                if ((parameter.encoder = encoders.get(tok.sval.toLowerCase())) == null) {
                    throw new InitializationException("No encoding type " + tok.sval + " found");
                }
                // The fourth field must be "obligatory" or "optional", in any case. Obligatory
                // parameters must carry a non-empty value when encoded or decoded.
                if (tok.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new InitializationException(unexp_token);
                } else if ((parameter.obligatory = tok.sval.equalsIgnoreCase("obligatory"))
                                                                               == false &&
                                               !tok.sval.equalsIgnoreCase("optional")) {
                    throw new InitializationException("Invalid condition (must be obligatory or optional)");
                }
                if (tok.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new InitializationException(unexp_token);
                }
                // The context names the encoder whose parameter table and vector receive this
                // parameter, so the same code can denote different parameters in different
                // contexts.
                Encoder context = encoders.get(tok.sval.toLowerCase());
                if (context == null) {
                    throw new InitializationException("No context encoding type " +
                                                               tok.sval + " found");
                }
                if (context.parameterTable == null) {
                    context.parameterTable = new Hashtable();
                }
                context.parameterTable.put(name.toLowerCase(), parameter);
                if (context.parameterVector == null) context.parameterVector = new Vector();
                if (context.parameterVector.size() <= parameter.code) {
                    context.parameterVector.setSize(parameter.code + 1);
                }
                context.parameterVector.setElementAt(parameter, parameter.code);
            }
            // Parameters given the "general" context form the global tables used by
            // encodeParameters, decodeParameters and the directive encoders. If no entry names
            // that context, these stay null.
            parameterTable = encoders.get("general").parameterTable;
            parameterVector = encoders.get("general").parameterVector;

            contentTypeVector = new Vector();
            contentTypeTable = new Hashtable();

            if (location != null) {
                fileName = "content_type.table";
                reader = new FileReader(new File(location, fileName));
            } else {
                fileName = resources + "content_type.table";
                reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream(fileName));
            }
            reader = new BufferedReader(reader);
            tok = new StreamTokenizer(reader);
            tok.resetSyntax();
            tok.whitespaceChars(0, 32);
            tok.wordChars(33, 255);
            tok.ordinaryChar('=');
            tok.commentChar('#');
            tok.quoteChar('"');

            // Entry form here and in the next three files: name = code.
            while (tok.nextToken() != StreamTokenizer.TT_EOF) {
                if (tok.ttype != StreamTokenizer.TT_WORD && tok.ttype != '\"') {
                    throw new InitializationException(unexp_token);
                }
                name = tok.sval;
                if (tok.nextToken() != '=') {
                    throw new InitializationException(unexp_token);
                }
                if (tok.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new InitializationException(unexp_token);
                }
                parameter = new Parameter(name);
                // The table maps the name to a Parameter carrying the code, while the vector slot
                // holds the name string itself.
                parameter.code = parseNumber(tok.sval);
                contentTypeTable.put(name.toLowerCase(), parameter);
                if (contentTypeVector.size() <= parameter.code) {
                    contentTypeVector.setSize(parameter.code + 1);
                }
                contentTypeVector.setElementAt(name, parameter.code);
            }

            charsetVector = new Vector();
            charsetTable = new Hashtable();

            if (location != null) {
                fileName = "charset.table";
                reader = new FileReader(new File(location, fileName));
            } else {
                fileName = resources + "charset.table";
                reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream(fileName));
            }
            reader = new BufferedReader(reader);
            tok = new StreamTokenizer(reader);
            tok.resetSyntax();
            tok.whitespaceChars(0, 32);
            tok.wordChars(33, 255);
            tok.ordinaryChar('=');
            tok.commentChar('#');
            tok.quoteChar('"');

            while (tok.nextToken() != StreamTokenizer.TT_EOF) {
                if (tok.ttype != StreamTokenizer.TT_WORD && tok.ttype != '\"') {
                    throw new InitializationException(unexp_token);
                }
                name = tok.sval;
                if (tok.nextToken() != '=') {
                    throw new InitializationException(unexp_token);
                }
                if (tok.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new InitializationException(unexp_token);
                }
                parameter = new Parameter(name);
                parameter.code = parseNumber(tok.sval);
                charsetTable.put(name.toLowerCase(), parameter);
                // Only the low 8 bits choose the slot: code 1000 (0x3E8) lands in slot 232, and a
                // later entry with the same low byte replaces it. charsetTable still keeps the
                // full code for encoding.
                if (charsetVector.size() <= (parameter.code & 255)) {
                    charsetVector.setSize((parameter.code & 255) + 1);
                }
                charsetVector.setElementAt(name, parameter.code & 255);
            }
            
            languageVector = new Vector();
            languageTable = new Hashtable();

            if (location != null) {
                fileName = "language.table";
                reader = new FileReader(new File(location, fileName));
            } else {
                fileName = resources + "language.table";
                reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream(fileName));
            }
            reader = new BufferedReader(reader);
            tok = new StreamTokenizer(reader);
            tok.resetSyntax();
            tok.whitespaceChars(0, 32);
            tok.wordChars(33, 255);
            tok.ordinaryChar('=');
            tok.commentChar('#');
            tok.quoteChar('"');

            while (tok.nextToken() != StreamTokenizer.TT_EOF) {
                if (tok.ttype != StreamTokenizer.TT_WORD && tok.ttype != '\"') {
                    throw new InitializationException(unexp_token);
                }
                name = tok.sval;
                if (tok.nextToken() != '=') {
                    throw new InitializationException(unexp_token);
                }
                if (tok.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new InitializationException(unexp_token);
                }
                parameter = new Parameter(name);
                parameter.code = parseNumber(tok.sval);
                languageTable.put(name.toLowerCase(), parameter);
                if (languageVector.size() <= parameter.code) {
                    languageVector.setSize(parameter.code + 1);
                }
                languageVector.setElementAt(name, parameter.code);
            }

            methodVector = new Vector();
            methodTable = new Hashtable();

            if (location != null) {
                fileName = "method.table";
                reader = new FileReader(new File(location, fileName));
            } else {
                fileName = resources + "method.table";
                reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream(fileName));
            }
            reader = new BufferedReader(reader);
            tok = new StreamTokenizer(reader);
            tok.resetSyntax();
            tok.whitespaceChars(0, 32);
            tok.wordChars(33, 255);
            tok.ordinaryChar('=');
            tok.commentChar('#');
            tok.quoteChar('"');

            while (tok.nextToken() != StreamTokenizer.TT_EOF) {
                if (tok.ttype != StreamTokenizer.TT_WORD && tok.ttype != '\"') {
                    throw new InitializationException(unexp_token);
                }
                name = tok.sval;
                if (tok.nextToken() != '=') {
                    throw new InitializationException(unexp_token);
                }
                if (tok.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new InitializationException(unexp_token);
                }
                parameter = new Parameter(name);
                parameter.code = parseNumber(tok.sval);
                methodTable.put(name.toLowerCase(), parameter);
                if (methodVector.size() <= parameter.code) {
                    methodVector.setSize(parameter.code + 1);
                }
                methodVector.setElementAt(name, parameter.code);
            }
        } catch (InitializationException e) {
            // Adds the file name and the tokenizer's current line. Both are assigned before any
            // entry in a file is parsed, so the condition holds whenever this exception arises
            // inside the try block.
            if (fileName != null && tok != null) {
                throw new InitializationException("Error in file " + fileName + " in line " +
                                                         tok.lineno() + "\n" + Support.stackTrace(e));
            }
        }
    }

    /**
     * Writes the value in 7-bit groups, most significant first, with the high bit set on every
     * byte but the last. 300 splits into groups 2 and 44 and is written as 82 2C.
     */
    public static void encodeUIntVar(OutputStream os, long uintvar) throws IOException {
        if (uintvar == 0) {
            os.write(0);
            return;
        }
        byte[] bytes = new byte[5];
        int len = 0;

        // Groups are collected least significant first, so the second loop writes them in reverse.
        do {
            bytes[len++] = (byte)(uintvar & 0x7F);
        } while ((uintvar >>= 7) != 0);
        while (--len > 0) {
            os.write(bytes[len] | 0x80);
        }
        os.write(bytes[0]);
    }

    /**
     * Writes a count octet, then the value's bytes big-endian without leading zeros: 1000 becomes
     * 02 03 E8. Zero still takes one data byte.
     */
    public static void encodeLongInteger(OutputStream os, long longint) throws IOException {
        if (longint == 0) {
            os.write(1);
            os.write(0);
            return;
        }
        byte[] bytes = new byte[10];
        int len = 0;

        do {
            bytes[len++] = (byte)(longint & 0xFF);
        } while ((longint >>= 8) != 0);
        os.write(len);
        do {
            os.write(bytes[--len]);
        } while (len > 0);
    }

    /**
     * Values below 128 fit in a single byte with the high bit set (5 gives 85); others become a
     * long integer (200 gives 01 C8).
     */
    public static void encodeInteger(OutputStream os, long value) throws IOException {
        if (value < 0x80) {
            os.write((int)value | 0x80);
            return;
        }
        encodeLongInteger(os, value);
    }

    /**
     * Only values up to 127 fit. They are stored with the high bit set so decoders can tell them
     * from lengths and text.
     */
    public static void encodeShortInteger(OutputStream os, int value)
                               throws IOException, EncodingException {
        if (value > 0x7F) {
            throw new EncodingException("Overflow");
        }
        os.write(value | 0x80);
    }

    /**
     * Lengths below 31 take one byte; from 31 up, LENGTH_QUOTE and a uintvar follow, so 40 gives
     * 1F 28.
     */
    public static void encodeValueLength(OutputStream os, int length) throws IOException {
        if (length < LENGTH_QUOTE) {
            os.write(length);
            return;
        }
        os.write(LENGTH_QUOTE);
        encodeUIntVar(os, length);
    }

    /**
     * Stores whole seconds since the epoch as a long integer. Text for which Support.parse returns
     * null is stored as 0.
     */
    public static void encodeDate(OutputStream os, String date) throws IOException {
        Date dt = Support.parse(date);

        encodeLongInteger(os, dt == null ? 0 : dt.getTime()/1000);
    }

    /**
     * Strings end with a zero byte. A quoted value gets a leading quote byte. Otherwise the QUOTE
     * marker is added when the first character is below 32 or at least 127, which a decoder would
     * read as a length or integer, or when quoteParameter is set and the text itself starts with a
     * quote.
     */
    public static void encodeString(OutputStream os, String s, boolean quoted,
                                                      boolean quoteParameter) throws IOException {
        if (quoted) {
            os.write('\"');
        } else if (s.length() > 0 && (s.charAt(0) < 32 ||
                                                    s.charAt(0) >= QUOTE || quoteParameter &&
                                                                       s.charAt(0) == '\"')) {
            os.write(QUOTE);
        }
        Support.writeBytes(os, s, null);
        os.write(0);
    }

    public static void encodeString(OutputStream os, String s)
                                                       throws IOException {
        encodeString(os, s, false, false);
    }
    
    /**
     * Known names are written as their integer code with no page, so decodeFieldName resolves
     * codes against the first page only.
     */
    public static void encodeFieldName(OutputStream os, String fieldName)
                                           throws IOException, EncodingException {
        HeaderField header;

        if ((header = headerFieldTable.get(fieldName.toLowerCase())) != null) {
            encodeInteger(os, header.code);
        } else {
            encodeString(os, fieldName);
        }
    }

    /**
     * Turns quality text into the number to store: hundredths n become n+1 (1 to 100), thousandths
     * n become n+100 (101 to 1099). "0.5" gives 51, "0.05" gives 6 and "0.333" gives 433; "0" or
     * "0.0" give 1. Empty text, or more than three significant decimals, throws.
     */
    public static int getQValue(String qvalue) throws EncodingException {
        StringTokenizer tok = new StringTokenizer(qvalue, ".");
        if (!tok.hasMoreTokens()) throw new EncodingException("Invalid quality factor value " + qvalue);
        int value = Integer.parseInt(tok.nextToken());
        int quality;
        if (tok.hasMoreTokens()) {
            String fraction = tok.nextToken().trim();
            int scale;
            // Trailing zeros are skipped, so "0.500" counts as "0.5". index ends at the last
            // significant digit, or -1 if there is none.
            int index = fraction.length() - 1;
            while (index >= 0 && fraction.charAt(index) == '0') {
                index--;
            }
            if (index < 2) {
                quality = 1;
                // A single significant digit counts in tenths, so scale 10 expresses it in
                // hundredths.
                scale = (index == 0 ? 10 : 1);
            } else if (index == 2) {
                quality = 100;
                scale = 1;
            } else {
                throw new EncodingException("Bad quality factor " + qvalue);
            }
            // Adds the digits from right to left with growing weights: for "25" the result is 1 +
            // 5*1 + 2*10 = 26.
            while (index >= 0) {
                quality += Character.digit(fraction.charAt(index--), 10)*scale;
                scale = scale*10;
            }
        } else {
            quality = 1;
        }
        // A whole value of 1 allows only a zero fraction, whose quality is 1
        if (value < 0 || value > 1 || value == 1 && quality > 1 || quality < 0 || quality > 1099) {
            throw new EncodingException("Invalid quality factor " + qvalue);
        }
        // Quality 1 is the default and is not encoded
        return value == 1 ? -1 : quality;
    }

    /**
     * Versions with major 1 to 7 and minor 0 to 14 fit one byte: the high bit, the major in bits 4
     * to 6 and the minor in bits 0 to 3, with 15 meaning no minor. "1.2" gives 92 and "2" gives
     * AF. Other versions are stored as text, and a non-numeric major or minor throws
     * NumberFormatException.
     */
    public static void encodeVersion(OutputStream os, String version) throws IOException {
        StringTokenizer tok = new StringTokenizer(version, ".");
        int major = Integer.parseInt(tok.nextToken());
        int minor;

        if (major < 1 || major > 7) {
            encodeString(os, version);
            return;
        }
        if (tok.hasMoreTokens()) {
            minor = Integer.parseInt(tok.nextToken());
            if (minor < 0 || minor > 14) {
                encodeString(os, version);
                return;
            }
        } else {
            minor = 15;
        }
        os.write((major << 4) | minor | 0x80);
    }

    /**
     * The name returned by Support.getParameters is looked up lower-cased. A known name is written
     * as its integer code and true is returned; an unknown one is written as a string and false is
     * returned.
     */
    public static boolean encodeValue(OutputStream os, String value, Hashtable<String, Parameter> table)
                                                             throws IOException {
        Parameter p;
        String name = Support.getParameters(value, null);

        if ((p = table.get(name.toLowerCase())) != null) {
            encodeInteger(os, p.code);
            return true;
        }
        encodeString(os, name);
        return false;
    }

    /**
     * Unquoted text that parses as a long becomes an integer. Anything else, including quoted
     * digits, stays a string so that the quotes survive.
     */
    public static void encodeUntypedValue(OutputStream os, String untypedValue,
                                                           boolean quoted, boolean quotedParameters)
                                                                             throws IOException {
        if (!quoted) {
            try {
                encodeInteger(os, Long.parseLong(untypedValue));
                return;
            } catch (NumberFormatException e) {
                // Just continue
            }
        }
        encodeString(os, untypedValue, quoted, quotedParameters);
    }

    /**
     * Encodes one directive, "name" or "name=value". Without a value, an unknown name is a plain
     * string and a known code below 128 is a single byte. Every other case goes into a
     * length-prefixed block holding the name or code and, if present, the value through the
     * parameter's encoder or as an untyped value.
     */
    public static void encodeSingleParameter(OutputStream os, String parameters, Hashtable<String, Parameter> table,
                                               boolean generalTables) throws IOException, EncodingException {
        StringTokenizer tok = new StringTokenizer(parameters, "=");
        String parameterName = tok.nextToken().trim();
        Parameter p;

        // generalTables stays true only when the name is missing from table but present in the
        // global parameterTable; in every other case it becomes false.
        if ((p = table.get(parameterName.toLowerCase())) == null &&
                                                          generalTables) {
            if ((p = parameterTable.get(
                                   parameterName.toLowerCase())) == null) {
                generalTables = false;
            }
        } else {
            generalTables = false;
        }
        String parameterValue = null;
        if (tok.hasMoreTokens()) {
            // Everything after the first '=' is the value, so "a=b=c" gives name a and value
            // "b=c".
            parameterValue = tok.nextToken("").substring(1).trim();
        } else {
            if (p == null) {
                encodeString(os, parameterName);
                return;
            } else if (p.code < 128 && !generalTables) {
                encodeShortInteger(os, p.code);
                return;
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (parameterValue != null) {
            Assignment assignment = new Assignment(parameterName,
                                   Support.unquoteString(parameterValue), parameterValue.startsWith("\""));
            if (p == null) {
                encodeString(baos, assignment.name);
                encodeUntypedValue(baos, assignment.value, assignment.quoted, true);
            } else {
                if (p.obligatory && assignment.value.equals("")) {
                    throw new EncodingException("Obligatory value of parameter " + parameterName + " is missing");
                }
                p.encoder.encodeUnit(baos, p.code | 128, assignment);
            }
        } else if (p == null) {
            encodeString(baos, parameterName);
        } else {
            // Without a value, a known parameter goes into the block as its code, unless it is
            // obligatory.
            if (p.obligatory) {
                throw new EncodingException("Obligatory value of parameter " + parameterName + " is missing");
            }
            encodeInteger(baos, p.code);
        }
        encodeValueLength(os, baos.size());
        baos.writeTo(os);
    }

    /**
     * The value is a name with an optional q parameter. Without q, or with q=1, a known code below
     * 128 is one byte and an unknown name a string. Otherwise a length-prefixed block holds the
     * code or name, plus the q number as a uintvar when present: code 25 with q=0.5 gives 02 99
     * 33.
     */
    public static void encodeValueWithQFactor(OutputStream os, String value, Hashtable<String, Parameter> table)
                                                                  throws IOException, EncodingException {
        Map parameters = new HashMap();
        String name = Support.getParameters(value, parameters);
        Parameter p = table.get(name.toLowerCase());
        String parameterValue;
        int qValue = -1;

        if ((parameterValue = (String)parameters.get("q")) != null) {
            qValue = getQValue(parameterValue);
        }
        if (qValue == -1) {
            if (p == null) {
                encodeString(os, name);
                return;
            } else if (p.code < 128) {
                encodeShortInteger(os, p.code);
                return;
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (p != null) {
            encodeInteger(baos, p.code);
        } else {
            encodeString(baos, name);
        }
        if (qValue != -1) {
            encodeUIntVar(baos, qValue);
        }
        encodeValueLength(os, baos.size());
        baos.writeTo(os);
    }

    /**
     * Writes the assignments back to back with no separators: a known parameter through its
     * encoder, an unknown one as a name string plus an untyped value. Assignments with an empty
     * name are dropped. A decoder needs a bounded stream to know where the list ends.
     */
    public static void encodeParameters(OutputStream os, Vector parameters)
                                 throws IOException, EncodingException {
        Enumeration en = parameters.elements();
        while (en.hasMoreElements()) {
            Assignment assignment = (Assignment)en.nextElement();
            Parameter p = parameterTable.get(assignment.name);
            if (p != null) {
                if (p.obligatory && assignment.value.equals("")) {
                    throw new EncodingException("Obligatory value of parameter " + assignment.name + " is missing");
                }
                p.encoder.encodeUnit(os, p.code | 128, assignment);
            } else if (!assignment.name.equals("")) {
                encodeString(os, assignment.name);
                encodeUntypedValue(os, assignment.value, assignment.quoted, true);
            }
        }
    }

    /**
     * The name is lower-cased before the lookup and also when written as a string, so an unknown
     * type loses its original case. Without parameters, a known code below 128 is one byte;
     * everything else goes into a length-prefixed block.
     */
    public static void encodeValueWithParameters(OutputStream os, String value, Hashtable<String, Parameter> table)
                                                                        throws IOException, EncodingException {
        Vector parameters = new Vector();
        String name = Support.getParameters(value, null, false, parameters).toLowerCase();
        Parameter p = table.get(name);
        if (parameters.isEmpty()) {
            if (p == null) {
                encodeString(os, name);
                return;
            } else if (p.code < 128) {
                encodeShortInteger(os, p.code);
                return;
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (p != null) {
            encodeInteger(baos, p.code);
        } else {
            encodeString(baos, name);
        }
        encodeParameters(baos, parameters);
        encodeValueLength(os, baos.size());
        baos.writeTo(os);
    }

    /**
     * Keeps reading while the previous byte had its high bit set, shifting the total left 7 bits
     * each time: 82 2C gives 2*128 + 44 = 300.
     */
    public static long decodeUIntVar(InputStream is, int firstByte) throws IOException {
        long value = firstByte & 0x7F;
        while ((firstByte & 0x80) != 0) {
            if ((firstByte = is.read()) == -1) throw new EOFException();
            value = (value << 7) | (firstByte & 0x7F);
        }
        return value;
    }

    public static long decodeUIntVar(InputStream is) throws IOException {
        int firstByte;
        if ((firstByte = is.read()) == -1) throw new EOFException();
        return decodeUIntVar(is, firstByte);
    }

    /**
     * format is the number of octets, read big-endian: 02 03 E8 gives 1000. A count of zero is
     * rejected.
     */
    public static long decodeLongInteger(InputStream is, int format)
                                               throws IOException, DecodingException {
        long value = 0;
        if (format == 0) throw new DecodingException("Zero length long integer");
        while (--format >= 0) {
            int octet;
            if ((octet = is.read()) == -1) throw new EOFException();
            value = (value << 8) | octet;
        }
        return value;
    }

    public static long decodeLongInteger(InputStream is)
                                                  throws IOException, DecodingException {
        int format;
        if ((format = is.read()) == -1) throw new EOFException();
        return decodeLongInteger(is, format);
    }

    /**
     * A set high bit means the value is the low 7 bits; otherwise the byte is the octet count of a
     * long integer.
     */
    public static long decodeInteger(InputStream is, int firstByte)
                                                  throws IOException, DecodingException {
        if ((firstByte & 128) != 0) return firstByte & 0x7F;
        return decodeLongInteger(is, firstByte);
    }

    public static long decodeInteger(InputStream is)
                                                  throws IOException, DecodingException {
        int firstByte;
        if ((firstByte = is.read()) == -1) throw new EOFException();
        return decodeInteger(is, firstByte);
    }

    public static int decodeShortInteger(InputStream is, int firstByte)
                                                  throws IOException, DecodingException {
        // A byte with the high bit clear cannot be a short integer.
        if ((firstByte & 128) == 0) throw new DecodingException(invalid_format);
        return firstByte & 0x7F;
    }

    public static int decodeShortInteger(InputStream is)
                                                  throws IOException, DecodingException {
        int firstByte;
        if ((firstByte = is.read()) == -1) throw new EOFException();
        return decodeShortInteger(is, firstByte);
    }

    /**
     * len is a byte the caller has already read. Only LENGTH_QUOTE means a uintvar follows; any
     * other value is returned as it is, and the uintvar is cast to int.
     */
    public static int decodeValueLength(InputStream is, int len) throws IOException {
        return len != LENGTH_QUOTE ? len : (int)decodeUIntVar(is);
    }

    public static int decodeValueLength(InputStream is) throws IOException {
        int len;
        if ((len = is.read()) == -1) throw new EOFException();
        return decodeValueLength(is, len);
    }

    /**
     * format is the long integer's octet count. The stored seconds are scaled to milliseconds.
     */
    public static Date decodeDate(InputStream is, int format)
                                        throws IOException, DecodingException {
        long decodedDate = decodeLongInteger(is, format);
        return new Date(decodedDate * 1000);
    }

    public static Date decodeDate(InputStream is)
                                        throws IOException, DecodingException {
        int format;
        if ((format = is.read()) == -1) throw new EOFException();
        return decodeDate(is, format);
    }

    /**
     * format is the first byte, already read, and the QUOTE marker is skipped. With quotedValues,
     * a leading quote byte, or any quote or backslash inside, makes the result come back in quotes
     * with inner quotes and backslashes escaped. Reading stops at a zero byte, and end of stream
     * first throws EOFException. A zero first byte gives an empty string.
     */
    public static String decodeString(InputStream is, int format, boolean quotedValues)
                                                                      throws IOException {
        boolean quotedString = false;
        if (quotedValues && format == '\"') {
            quotedString = true;
            if ((format = is.read()) == -1) throw new EOFException();
        } else if (format == QUOTE) {
            if ((format = is.read()) == -1) throw new EOFException();
        }
        StringBuffer sb = new StringBuffer();
        if (quotedValues) {
            // For example, the stored text a"b comes back as "a\"b", including the outer quotes.
            while (format > 0) {
                if (format == '\"' || format == '\\') {
                    quotedString = true;
                    sb.append('\\');
                }
                sb.append((char)format);
                format = is.read();
            }
        } else {
            while (format > 0) {
                sb.append((char)format);
                format = is.read();
            }
        }
        if (format == -1) throw new EOFException();
        if (quotedString) sb.insert(0, '\"').append('\"');
        return sb.toString();
    }

    public static String decodeString(InputStream is, boolean quotedValues)
                                                         throws IOException {
        int format;
        if ((format = is.read()) == -1) throw new EOFException();
        return decodeString(is, format, quotedValues);
    }

    public static String decodeString(InputStream is) throws IOException {
        return decodeString(is, false);
    }
    
    /**
     * Reverses getQValue. Values 1 to 100 minus 1 are hundredths. Values 101 to 1099 minus 100 are
     * thousandths, padded to three digits. Trailing zeros but one are then stripped. 51 gives "0.5",
     * 433 gives "0.333", 110 gives "0.01" and 1 gives "0.0". Other values throw.
     */
    public static String decodeQValue(InputStream is) throws IOException, DecodingException {
        long value = decodeUIntVar(is);

        if (value >= 1 && value <= 1099) {
            StringBuffer s;
            if (value > 100) {
                s = new StringBuffer(String.valueOf(value - 100));
                while (s.length() < 3) {
                    s.insert(0, '0');
                }
            } else {
                s = new StringBuffer(String.valueOf(value - 1));
            }
            while (s.length() > 1 && s.charAt(s.length() - 1) == '0') {
                s.setLength(s.length() - 1);
            }
            s.insert(0, "0.");
            return s.toString();
        }
        throw new DecodingException("Invalid quality factor");
    }

    /**
     * Reverses encodeVersion: a byte with the high bit clear starts a text version.
     */
    public static String decodeVersion(InputStream is) throws IOException {
        int format;
        if ((format = is.read()) == -1) throw new EOFException();
        if ((format & 128) == 0) return decodeString(is, format, false);
        int major = (format >> 4) & 7;
        int minor = format & 15;
        return minor != 15 ? major + "." + minor : String.valueOf(major);
    }

    /**
     * Reads the start of a value whose first byte is format. A code (high bit set, or, without
     * context, a long-integer count below 31) is looked up in table and its element returned,
     * either a Parameter or a name string. With context, bytes 1 to 31 are instead a value length,
     * and a LimitInputStream over that many bytes is returned for the caller to parse. Anything
     * else, including a zero byte, is read as a string.
     */
    public static Object decodeStart(InputStream is, Vector<Object> table, boolean contextSpecific, int format)
                                                            throws IOException, DecodingException {
        if (format != 0 && ((format & 128) != 0 ||
                          !contextSpecific && format < LENGTH_QUOTE)) {
            int value = (int)decodeInteger(is, format);
            // Charset names were stored under the low 8 bits of their code, so the same mask is
            // applied here.
            if (table == charsetVector) {
                value &= 255;
            }
            // Negative values can come from long codes cast to int.
            if (value < 0 || value >= table.size()) {
                throw new DecodingException(code_out_of_range);
            }
            if (table.elementAt(value) == null) {
                throw new DecodingException(unknown_code);
            }
            return table.elementAt(value);
        } else if (format != 0 && contextSpecific) {
            int length = -1;
            if (format < LENGTH_QUOTE) {
                length = format;
            } else if (format == LENGTH_QUOTE) {
                length = (int)decodeUIntVar(is);
            }
            // Printable first bytes leave length at -1 and fall through to the string case.
            if (length != -1) return new LimitInputStream(is, length);
        }
        return decodeString(is, format, false);
    }

    public static Object decodeStart(InputStream is, Vector<Object> table, boolean contextSpecific)
                                                            throws IOException, DecodingException {
        int format = is.read();
        if (format == -1) throw new EOFException();
        return decodeStart(is, table, contextSpecific, format);
    }

    /**
     * Reverses encodeValueWithQFactor. A single code or string is the whole value. A bounded block
     * holds the code or name and, if bytes remain, the stored q number, printed as "name; q=0.5".
     */
    public static String decodeValueWithQFactor(InputStream is, Vector<Object> table)
                                                      throws IOException, DecodingException {
        Object value = decodeStart(is, table, true);
        if (value instanceof Parameter) {
            return ((Parameter)value).name;
        } else if (value instanceof String) {
            return (String)value;
        }
        LimitInputStream lis = (LimitInputStream)value;
        value = decodeStart(lis, table, false);
        StringBuffer sb = new StringBuffer();
        sb.append(value instanceof Parameter ? ((Parameter)value).name :
                                                            value);
        if (lis.getRemaining() > 0) {
            sb.append("; q=").append(decodeQValue(lis));
        }
        return sb.toString();
    }

    /**
     * The element for a code is a Parameter in the general vector and a name string in the other
     * vectors.
     */
    public static String decodeValue(InputStream is, Vector<Object> table)
                                          throws IOException, DecodingException {
        Object value;
        value = decodeStart(is, table, false);
        return value instanceof Parameter ? ((Parameter)value).name : (String)value;
    }

    /**
     * Reverses encodeSingleParameter. search picks parameterVector instead of table for a code
     * inside a block. A lone code for an obligatory parameter is rejected, matching the encoder's
     * rule.
     */
    public static void decodeSingleParameter(InputStream is, StringBuffer sb, Vector<Object> table, boolean search)
                                                                  throws IOException, DecodingException {
        Object value = decodeStart(is, table, true);
        if (value instanceof Parameter) {
            Parameter p = (Parameter)value;
            if (p.obligatory) throw new DecodingException(
                                        "Obligatory value of parameter " + p.name + " is missing");
            sb.append(p.name);
        } else if (value instanceof String) {
            sb.append(value);
        } else {
            LimitInputStream lis = (LimitInputStream)value;
            value = decodeStart(lis, search ? parameterVector : table, false);
            if (value instanceof Parameter) {
                Parameter p = (Parameter)value;
                sb.append(p.name);
                if (lis.getRemaining() > 0) {
                    sb.append('=');
                    p.encoder.decodeUnit(lis, sb, true);
                } else if (p.obligatory) {
                    throw new DecodingException(
                                        "Obligatory value of parameter " + p.name + " is missing");
                }
            } else {
                sb.append(value);
                if (lis.getRemaining() > 0) {
                    // Unknown names keep their value as untyped text, with quotes restored.
                    sb.append('=').append(decodeUntypedValue(lis, true));
                }
            }
        }
    }

    public static String decodeUntypedValue(InputStream is, boolean quotedValues)
                                                 throws IOException, DecodingException {
        int format;
        if ((format = is.read()) == -1) throw new EOFException();
        // Bytes below 32 or from 127 up start an integer; printable bytes start a string.
        if (format < 32 || format >= 127) return String.valueOf(decodeInteger(is, format));
        return decodeString(is, format, quotedValues);
    }

    /**
     * Reads parameters until the stream ends, so callers pass a LimitInputStream bounded to the
     * value. Each one is preceded by delimeter and printed as name=value; an unknown name whose
     * value decodes as empty is printed alone.
     */
    public static void decodeParameters(InputStream is, StringBuffer sb,
                                      String delimeter) throws IOException, DecodingException {
        int format;
        while ((format = is.read()) != -1) {
            sb.append(delimeter);
            Object value = decodeStart(is, parameterVector, false, format);
            if (value instanceof Parameter) {
                Parameter p = (Parameter)value;
                sb.append(p.name).append('=');
                p.encoder.decodeUnit(is, sb, true);
            } else {
                sb.append(value);
                String untyped = decodeUntypedValue(is, true);
                if (!untyped.equals("")) sb.append('=').append(untyped);
            }
        }
    }

    /**
     * Reverses encodeValueWithParameters. A code or string alone is the whole value. A bounded
     * block holds the code or name followed by parameters, printed as "type; name=value".
     */
    public static String decodeValueWithParameters(InputStream is, Vector<Object> table)
                                                 throws IOException, DecodingException {
        Object value = decodeStart(is, table, true);
        if (value instanceof Parameter) {
            return ((Parameter)value).name;
        } else if (value instanceof String) {
            return (String)value;
        }
        LimitInputStream lis = (LimitInputStream)value;
        value = decodeStart(lis, table, false);
        StringBuffer sb = new StringBuffer();
        sb.append(value instanceof Parameter ? ((Parameter)value).name :
                                                            value);
        decodeParameters(lis, sb, "; ");
        return sb.toString();
    }

    public static String decodeFieldName(InputStream is)
                                       throws IOException, DecodingException {
        // Codes are resolved against the first code page only, matching encodeFieldName, which
        // writes codes without a page.
        Vector pageTable = headerFieldVector.firstElement();
        int format;
        
        if ((format = is.read()) == -1) throw new EOFException();
        if (format < 32 || format >= 127) {
            int code = (int)decodeInteger(is, format);
            if (code < 0 || code >= pageTable.size() ||
                                              pageTable.elementAt(code) == null) {
                throw new DecodingException(unknown_code);
            }
            return ((HeaderField)pageTable.elementAt(code)).name;
        }
        return decodeString(is, format, false);
    }

    /**
     * Known fields are sorted into orderedList as {field, value} pairs, the content type is held
     * apart, and unknown headers stay as Header objects. The content type is written first, and
     * the rest follow with page switches where needed.
     */
    public static void encode(HeaderList headers, OutputStream os, boolean upper)
                                              throws IOException, EncodingException {
        int page = 1;
        Object header;
        String contentType = null;
        Vector orderedList = new Vector();

        for (Iterator it = headers.iterator(); it.hasNext();) {
            Header h = (Header)it.next();
            String name = h.getName().trim();
            String value = h.getValue().trim();
            // Headers whose trimmed value is empty are left out entirely.
            if (value.equals("")) continue;
            HeaderField hf = headerFieldTable.get(name.toLowerCase());
            if (hf != null) {
                if (hf == contentTypeHeaderField) {
                    // When several content-type headers appear, only the last one is kept.
                    contentType = value;
                    continue;
                }
                // Walks back to the nearest pair whose page and code are both no greater and
                // inserts after it, passing over unknown headers. With pairs (1,3) and (1,9), a
                // field (1,5) goes between them, and equal keys keep their input order.
                int idx = orderedList.size() - 1;
                while (idx >= 0) {
                    Object el = orderedList.elementAt(idx);
                    if (el instanceof Object[] && ((HeaderField)((Object[])el)[0]).codePage <= hf.codePage &&
                                              ((HeaderField)((Object[])el)[0]).code <= hf.code) {
                        break;
                    }
                    idx--;
                }
                orderedList.insertElementAt(new Object[] { hf, value }, idx + 1);
            } else {
                // Unknown headers keep their input order and are written as two strings.
                orderedList.addElement(h);
            }
        }
        // In upper mode a content type always comes first: the value is encoded with code 0, or a
        // single zero byte is written when there is none. decode with upper true expects this
        // layout.
        if (upper) {
            if (contentType != null) {
                contentTypeHeaderField.encoder.encode(os, 0, contentType);
            } else {
                os.write(0);
            }
        } else if (contentType != null) {
            contentTypeHeaderField.encoder.encode(os, contentTypeHeaderField.code | 128, contentType);
        }
        for (Enumeration en = orderedList.elements(); en.hasMoreElements();) {
            if ((header = en.nextElement()) instanceof Object[]) {
                HeaderField hf = (HeaderField)((Object[])header)[0];
                // Fields on page 0 are never written.
                if (hf.codePage == 0) continue;
                // page starts at 1, the page decode assumes, so first-page fields need no switch.
                // Pages up to 31 take one byte; higher pages need SHIFT_DELIMETER first.
                if (hf.codePage != page) {
                    if (hf.codePage > LENGTH_QUOTE) {
                        os.write(SHIFT_DELIMETER);
                    }
                    os.write(page = hf.codePage);
                }
                hf.encoder.encode(os, hf.code | 128, (String)((Object[])header)[1]);
            } else {
                // The name and value are written as given, not trimmed.
                encodeString(os, ((Header)header).getName());
                encodeString(os, ((Header)header).getValue());
            }
        }
    }
    
    public static void encode(HeaderList headers, OutputStream os)
                                    throws IOException, EncodingException {
        encode(headers, os, false);
    }

    /**
     * Rebuilds a HeaderList from the stream until it ends. bodyLength goes to each field's
     * decoder; content_range needs it, and -1 means unknown. With upper true, no code byte is read
     * before the first value, which is decoded as the content type.
     */
    public static HeaderList decode(InputStream is, int bodyLength, boolean upper)
                                          throws IOException, DecodingException {
        StringBuffer sb = new StringBuffer();
        HeaderList headers = new HeaderList();
        int code;
        Vector pageTable;
        // page is a zero-based index into headerFieldVector, so 0 stands for code page 1.
        int page = 0;
        HeaderField header;

        code = upper ? contentTypeHeaderField.code | 128 : is.read();
        while (code != -1) {
            if ((code & 128) != 0) {
                int fieldCode = code & 127;
                if (page > 15) {
                    throw new DecodingException("Code page out of range");
                }
                pageTable = headerFieldVector.elementAt(page);
                if (pageTable == null || fieldCode < 0 || fieldCode >= pageTable.size()) {
                    throw new DecodingException(code_out_of_range);
                }
                header = (HeaderField)pageTable.elementAt(fieldCode);
                if (header == null) throw new DecodingException(unknown_code);
                // The encoder's decode returns the code to process next, so the loop skips its own
                // read via continue.
                code = header.encoder.decode(is, code, sb, bodyLength);
                headers.append(new Header(header.name, sb.toString()));
                sb.setLength(0);
                continue;
            } else if (code <= LENGTH_QUOTE) {
                // Bytes 1 to 31 select that page directly.
                page = code - 1;
            } else if (code == SHIFT_DELIMETER) {
                // The byte after SHIFT_DELIMETER is the page number.
                if ((code = is.read()) == -1) throw new EOFException();
                page = code - 1;
            } else {
                // Any other byte begins an unknown header: a name string starting with this byte,
                // followed by a value string.
                headers.append(new Header(decodeString(is, code, false), decodeString(is)));
            }
            code = is.read();
        }
        return headers;
    }

    public static HeaderList decode(InputStream is, int bodyLength)
                                          throws IOException, DecodingException {
        return decode(is, bodyLength, false);
    }
}
