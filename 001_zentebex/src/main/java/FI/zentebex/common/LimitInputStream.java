package FI.zentebex.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Delivers at most a given number of bytes of the underlying stream.
 */
public class LimitInputStream extends FilterInputStream {

    public LimitInputStream(InputStream in, int limit) {
        super(in);
        throw new UnsupportedOperationException();
    }

    public int getRemaining() {
        throw new UnsupportedOperationException();
    }

    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        throw new UnsupportedOperationException();
    }

    public long skip(long n) throws IOException {
        throw new UnsupportedOperationException();
    }

    public int available() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean markSupported() {
        throw new UnsupportedOperationException();
    }

}
