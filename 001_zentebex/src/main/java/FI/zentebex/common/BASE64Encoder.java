package FI.zentebex.common;

/**
 * Encodes bytes as BASE64 text, in lines of a given length or in one line.
 */
public class BASE64Encoder {

    public BASE64Encoder() {
        throw new UnsupportedOperationException();
    }

    public BASE64Encoder(int lineLength) {
        throw new UnsupportedOperationException();
    }

    public String encode(byte[] b) {
        return null;
    }

}
