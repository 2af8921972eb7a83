package FI.zentebex.common;

import java.io.IOException;

/**
 * Decodes BASE64 text, line breaks ignored.
 */
public class BASE64Decoder extends CharacterDecoder {

    public BASE64Decoder() {
        throw new UnsupportedOperationException();
    }

    public byte[] decodeBuffer(String s) throws IOException {
        return null;
    }

    public byte[] decodeStream(String s) throws IOException {
        return null;
    }

}
