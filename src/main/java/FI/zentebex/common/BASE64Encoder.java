package FI.zentebex.common;

import java.util.Base64;

/**
 * Encodes bytes as BASE64 text, in lines of a given length or in one line.
 */
public class BASE64Encoder {

    /** Length of the lines, 0 for one line. */
    int lineLength;

    /** Encodes in one line, as header values need. */
    public BASE64Encoder() {
        this(0);
    }

    /** @param lineLength length of the lines ended by CRLF (a multiple of 4), 0 for one line */
    public BASE64Encoder(int lineLength) {
        this.lineLength = lineLength;
    }

    public String encode(byte[] b) {
        return (lineLength > 0 ? Base64.getMimeEncoder(lineLength, new byte[] {'\r', '\n'}) : Base64.getEncoder()).encodeToString(b);
    }

}
