package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** <tt>FilterOutputStream</tt> that inflates deflated bytes written to it
and writes the inflated contents to the underlying stream. Input left
over after the end of a deflated stream is inflated as a new stream.
A <tt>DataFormatException</tt> is thrown as an <tt>IOException</tt>. */
public class InflaterFlushOutputStream extends FilterOutputStream {

    /** Inflater of deflated contents.
        @serial */
    Inflater inf;

    /** All uncompression output is stored here before writing
        to <tt>this.out</tt>.
    */
    byte[] result = new byte[Support.bufferLength];

    /** Constructs new <tt>InflaterFlushOutputStream</tt>.
        @param out          stream to write inflated contents to
        @param inf          <tt>Inflater</tt> of deflated contents
    */
    public InflaterFlushOutputStream(OutputStream out, Inflater inf)
        throws IOException {
        super(out);
        this.inf = inf;
    }

    /** Writes <tt>byte[]</tt>. Contents are inflated and written to the underlying stream.
    @param written      <tt>byte</tt> array from where contents are read
    @param off          offset into <tt>written</tt>
    @param len          number of bytes to deliver
    */
    public void write(byte[] written, int off, int len)
        throws IOException {
        try {
            inf.setInput(written, off, len);
            // Inflating repeats until the segment is used up or its deflated stream ends.
            int rd;
            while ((rd = inf.inflate(result)) > 0)
                out.write(result, 0, rd);
            int rem;
            while (true) {
                // Input after the end of a deflated stream stays unconsumed at the tail of
                // written. For example, with off 0 and len 100, if the stream ends after byte 60,
                // rem is 40 and inflating restarts at written[60].
                rem = inf.getRemaining();
                // The reset runs even when no input remains. The next write is therefore inflated
                // as the start of a new deflated stream.
                inf.reset();
                if (rem <= 0)
                    break;
                inf.setInput(written, off + len - rem, rem);
                while ((rd = inf.inflate(result)) > 0)
                    out.write(result, 0, rd);
            }
        }
        catch (DataFormatException e) {
            // The stack trace of the format error becomes the message of the IOException.
            throw new IOException(Support.stackTrace(e));
        }
    }

    /** Closes the underlying stream and ends the inflater.
    @exception IOException if I/O problem occurs */
    public void close()
        throws IOException {
        out.close();
        // After end the inflater can no longer be used.
        inf.end();
    }
}
