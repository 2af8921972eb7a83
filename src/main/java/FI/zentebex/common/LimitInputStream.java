package FI.zentebex.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Delivers at most a given number of bytes of the underlying stream.
 */
public class LimitInputStream extends FilterInputStream {

    /** Bytes not yet delivered. */
    int remaining;

    /** Value of remaining at the last mark. */
    int marked;

    public LimitInputStream(InputStream in, int limit) {
        super(in);
        remaining = limit;
    }

    /**
     * Answers the number of bytes not yet delivered; more than zero after the end of the
     * underlying stream means that it was cut short.
     */
    public int getRemaining() {
        return remaining;
    }

    public int read() throws IOException {
        if (remaining <= 0)
            return -1;
        int c = in.read();
        if (c != -1)
            remaining--;
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0)
            return len == 0 ? 0 : -1;
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0)
            remaining -= n;
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= (int)skipped;
        return skipped;
    }

    public int available() throws IOException {
        return Math.min(remaining, in.available());
    }

    /**
     * Ends reading through this stream. The underlying stream stays open, since the data that
     * follows the limited part is read from it.
     */
    public void close() throws IOException {
        in = InputStream.nullInputStream();
    }

    /** Marks the underlying stream, keeping the count with the mark. */
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        marked = remaining;
    }

    public synchronized void reset() throws IOException {
        in.reset();
        remaining = marked;
    }

}
