package FI.zentebex.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes application/x-www-form-urlencoded data from a stream, one name or value at a time.
 */
public class URLDecoder {

    /** The delimiter that ended the last token: '=', '&amp;' or -1 at end of stream. */
    public int c;

    public URLDecoder(boolean flag) {
        throw new UnsupportedOperationException();
    }

    public byte[] decodeBuffer(InputStream in) throws IOException {
        return null;
    }

    public byte[] decodeStream(InputStream in) throws IOException {
        return null;
    }

    public void decodeStream(InputStream in, OutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

}
