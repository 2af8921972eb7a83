/*
 * Uses the JDK MIME decoder, which skips any character outside the BASE64 alphabet. Malformed
 * input, such as wrong padding, becomes an IOException, and decodeStream behaves the same way.
 */
package FI.zentebex.common;

import java.io.IOException;
import java.util.Base64;

/**
 * Decodes BASE64 text, line breaks ignored.
 */
public class BASE64Decoder extends CharacterDecoder {

    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.toString());
        }
    }

    public byte[] decodeStream(String s) throws IOException {
        return decodeBuffer(s);
    }

}
