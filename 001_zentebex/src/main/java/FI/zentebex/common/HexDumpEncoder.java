package FI.zentebex.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a hex dump: offset, 16 bytes in hex and as characters per line.
 */
public class HexDumpEncoder {

    public HexDumpEncoder() {
        throw new UnsupportedOperationException();
    }

    public void encodeBuffer(byte[] b, OutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

}
