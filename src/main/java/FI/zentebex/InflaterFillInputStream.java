package FI.zentebex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** <tt>InflaterInputStream</tt> that goes on inflating after the end of
    a deflated stream, starting anew with the remaining input bytes.
    An <tt>EOFException</tt> from the underlying stream is returned as
    <tt>-1</tt>, i.e. treated as the actual end of stream.
    @see java.util.zip.InflaterInputStream */
public class InflaterFillInputStream extends InflaterInputStream {

    public InflaterFillInputStream(InputStream in, Inflater inf) {
        super(in, inf);
    }

    /** Reads bytes from this stream and decompresses that data
        into the specified byte array.  This method will block
        until some input can be decompressed.
        @param buf the buffer into which
        the data is read
        @param off the start offset of
        the data
        @param len the maximum number of bytes read
        @return the actual number of bytes read, or -1
        if the end of the compressed input stream is reached */
    public int read(byte[] buf, int off, int len)
        throws IOException {
        try {
            int rd;
            int rem;
            while (true) {
                // A result of 0 or -1 is taken as the end of one deflated stream, not of the
                // input.
                rd = super.read(buf, off, len);
                if (rd > 0)
                    break;
                // Bytes after the finished stream are still the last rem bytes of this.buf. The
                // inflater is reset and given them as the start of the next stream. With rem 0,
                // the next read refills from the underlying stream. There an end of input raises
                // EOFException, which becomes -1.
                rem = inf.getRemaining();
                inf.reset();
                if (rem > 0)
                    inf.setInput(this.buf, this.len - rem, rem);
            }
            return rd;
        }
        catch (EOFException e) {
            return -1;
        }
    }
}
