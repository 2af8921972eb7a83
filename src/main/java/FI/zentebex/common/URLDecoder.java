package FI.zentebex.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes application/x-www-form-urlencoded data from a stream, one name or value at a time.
 */
public class URLDecoder {

    /** The delimiter that ended the last token: '=', '&amp;' or -1 at end of stream. */
    public int c;

    /** '+' stands for a space if true. */
    boolean plusSpace;

    public URLDecoder(boolean plusSpace) {
        this.plusSpace = plusSpace;
    }

    /** Answers the decoded bytes up to the next '=', '&amp;' or end of stream. */
    public byte[] decodeBuffer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decodeStream(in, out);
        return out.toByteArray();
    }

    public byte[] decodeStream(InputStream in) throws IOException {
        return decodeBuffer(in);
    }

    /** Writes the decoded bytes up to the next '=', '&amp;' or end of stream to out. */
    public void decodeStream(InputStream in, OutputStream out) throws IOException {
        while ((c = in.read()) != -1 && c != '=' && c != '&')
            if (c == '+' && plusSpace)
                out.write(' ');
            else if (c == '%') {
                int high = Character.digit(in.read(), 16), low = Character.digit(in.read(), 16);
                if (high < 0 || low < 0)
                    throw new IOException("Invalid %-escape in form data");
                out.write(high << 4 | low);
            } else
                out.write(c);
    }

}
