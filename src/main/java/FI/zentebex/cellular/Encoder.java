/*
 * Writes header values as an optional token byte followed by a value encoded with HeaderEncoding,
 * and reads values back through HeaderEncoding.decodeValue. encodeList splits a comma-separated
 * value into units that all share one token. decodeList joins decoded units with ", " as long as
 * the byte after each unit equals the separator. parameterTable and parameterVector are passed
 * through to HeaderEncoding, and both start out null.
 */
package FI.zentebex.cellular;

import FI.zentebex.common.Assignment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

class Encoder {
    
    Hashtable<String, Parameter> parameterTable = null;
    Vector<Object> parameterVector = null;
    
    /**
     * A zero token writes nothing, so the value is written without a prefix.
     */
    public void encode(OutputStream out, int token) throws IOException {
        if (token != 0) {
            out.write(token);
        }
    }
    
    public void encodeUnit(OutputStream out, int token, String value)
      throws IOException, EncodingException {
        encode(out, token);
        HeaderEncoding.encodeValue(out, value, parameterTable);
    }
    
    public void encodeUnit(OutputStream out, int token, Assignment a)
      throws IOException, EncodingException {
        encodeUnit(out, token, a.value);
    }
    
    public void encode(OutputStream out, int token, String value)
      throws IOException, EncodingException {
        encodeUnit(out, token, value);
    }
    
    /**
     * Commas inside double quotes don't split, and quoted pieces after the first token are wrapped
     * in quotes again. For example, `a, b;q="x,y"` gives the units "a" and `b;q="x,y"`, each
     * trimmed and written with the same token.
     */
    public void encodeList(OutputStream out, int token, String value)
      throws IOException, EncodingException {
        StreamTokenizer st = new StreamTokenizer(new StringReader(value));
        st.resetSyntax();
        st.wordChars(0, 255);
        st.ordinaryChar(',');
        st.quoteChar('"');
        while (st.nextToken() != StreamTokenizer.TT_EOF) {
            // An empty element, as in ",a" or "a,,b", is skipped
            if (st.ttype == ',')
                continue;
            String v = st.sval;
            int t = st.nextToken();
            if ((t == ',') || (st.ttype == StreamTokenizer.TT_EOF))
                encodeUnit(out, token, v.trim());
            else {
                StringBuffer sb = new StringBuffer(v);
                do {
                    if (st.ttype == '"')
                        sb.append('"').append(st.sval).append('"');
                    else
                        sb.append(st.sval);
                    t = st.nextToken();
                } while ((t != ',') && (st.ttype != StreamTokenizer.TT_EOF));
                encodeUnit(out, token, sb.toString().trim());
            }
            if (st.ttype == StreamTokenizer.TT_EOF)
                break;
        }
    }
    
    /**
     * The value is decoded the same way whatever the token.
     */
    public void decodeUnit(InputStream in, StringBuffer sb, int token)
      throws IOException, DecodingException {
        sb.append(HeaderEncoding.decodeValue(in, parameterVector));
    }
    
    public void decodeUnit(InputStream in, StringBuffer sb, boolean init)
      throws IOException, DecodingException {
        decodeUnit(in, sb, 0);
    }
    
    /**
     * Returns the byte after the unit, or -1 at end of stream, for the caller to use as the next
     * token.
     */
    public int decode(InputStream in, int token, StringBuffer sb,
                      int firstToken)
      throws IOException, DecodingException {
        decodeUnit(in, sb, firstToken);
        return in.read();
    }
    
    /**
     * For example, unit "a", the separator, unit "b" and then another byte give "a, b", and that
     * other byte is returned.
     */
    public int decodeList(InputStream in, int separator, StringBuffer sb, int firstToken)
      throws IOException, DecodingException {
        int token;
        do {
            decodeUnit(in, sb, firstToken);
            token = in.read();
            if (token == separator)
                sb.append(", ");
            else
                break;
        } while (true);
        return token;
    }
    
}
