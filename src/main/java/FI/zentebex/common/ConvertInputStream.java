package FI.zentebex.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads through a scan string: either lengthens it until it occurs nowhere in the data read,
 * or stops at its first occurrence.
 */
public class ConvertInputStream extends FilterInputStream {

    /** Characters that lengthen a scan string found in the data. */
    static final String extension = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    String scan;
    byte[] scanBytes;

    /** What is delivered in place of the scan string in stop mode, null for nothing. */
    byte[] replace = null;

    /** The stream ends after the first occurrence of scan if true; else scan is lengthened. */
    boolean stop;

    /** Number of bytes at the end of the data read that match the start of scan. */
    int matched = 0;

    /** Bytes ready for delivery in stop mode, from pending[position] to pending[count]. */
    byte[] pending = new byte[0];
    int position = 0, count = 0;

    boolean ended = false;

    /**
     * Passes all bytes through. Each time the data holds scan, scan is lengthened, so that in
     * the end getScan gives a string that starts with the given one and occurs nowhere in the
     * data read, e.g. a boundary.
     */
    public ConvertInputStream(InputStream in, String scan) {
        this(in, scan, null, false, false);
    }

    /**
     * @param replace   delivered in place of scan if replacing is true
     * @param replacing scan is delivered as replace
     * @param stop      the stream ends after the first occurrence of scan, which is consumed
     *                  from in and nothing beyond it, else scan is lengthened as above
     */
    public ConvertInputStream(InputStream in, String scan, String replace, boolean replacing, boolean stop) {
        super(in);
        setScan(scan);
        if (replacing && replace != null)
            this.replace = replace.getBytes(StandardCharsets.ISO_8859_1);
        this.stop = stop;
    }

    public ConvertInputStream(InputStream in, String scan, boolean replacing, boolean stop) {
        this(in, scan, null, replacing, stop);
    }

    public String getScan() {
        return scan;
    }

    void setScan(String scan) {
        this.scan = scan;
        scanBytes = scan.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Takes the next byte of data (-1 at its end) into the match. In stop mode the bytes that
     * turn out not to belong to an occurrence of scan are made pending.
     */
    void match(int c) {
        if (c == -1) {
            // A partial match at the end is data after all
            ended = true;
            deliver(scanBytes, matched);
            matched = 0;
        } else if ((byte)c == scanBytes[matched]) {
            if (++matched < scanBytes.length)
                return;
            if (stop) {
                ended = true;
                matched = 0;
                if (replace != null)
                    deliver(replace, replace.length);
                return;
            }
            // Lengthened by a character other than its last one, so that the match in hand
            // stays the longest one to go on from
            char last = scan.charAt(scan.length() - 1), next;
            do next = extension.charAt((int)(Math.random() * extension.length()));
            while (next == last);
            setScan(scan + next);
        } else {
            // Bytes are dropped from the front until the rest starts scan again
            byte[] window = new byte[matched + 1];
            System.arraycopy(scanBytes, 0, window, 0, matched);
            window[matched] = (byte)c;
            int drop = 1;
            while (!startsScan(window, drop))
                drop++;
            if (stop)
                deliver(window, drop);
            matched = window.length - drop;
        }
    }

    boolean startsScan(byte[] window, int from) {
        for (int i = from; i < window.length; i++)
            if (window[i] != scanBytes[i - from])
                return false;
        return true;
    }

    void deliver(byte[] b, int n) {
        pending = b;
        position = 0;
        count = n;
    }

    public int read() throws IOException {
        if (!stop) {
            int c = in.read();
            if (c != -1)
                match(c);
            return c;
        }
        // In stop mode bytes are taken one at a time, so that nothing after scan is read
        while (position == count) {
            if (ended)
                return -1;
            match(in.read());
        }
        return pending[position++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (!stop) {
            int n = in.read(b, off, len);
            for (int i = 0; i < n; i++)
                match(b[off + i] & 0xff);
            return n;
        }
        int n = 0;
        for (int c; n < len && (n == 0 || position < count || !ended && in.available() > 0) && (c = read()) != -1; n++)
            b[off + n] = (byte)c;
        return n == 0 && len > 0 ? -1 : n;
    }

}
