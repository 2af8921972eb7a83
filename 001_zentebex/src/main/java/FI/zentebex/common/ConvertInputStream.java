package FI.zentebex.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through a scan string: either lengthens it until it occurs nowhere in the data read,
 * or stops at its first occurrence.
 */
public class ConvertInputStream extends FilterInputStream {

    public ConvertInputStream(InputStream in, String scan) {
        super(in);
        throw new UnsupportedOperationException();
    }

    public ConvertInputStream(InputStream in, String scan, String replace, boolean b1, boolean b2) {
        super(in);
        throw new UnsupportedOperationException();
    }

    public ConvertInputStream(InputStream in, String scan, boolean b1, boolean b2) {
        super(in);
        throw new UnsupportedOperationException();
    }

    public String getScan() {
        return null;
    }

    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        throw new UnsupportedOperationException();
    }

}
