package FI.zentebex;

import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * A filter providing transparent handling of chunking/
 * the chunking cycle is treated as end of stream,
 * see {@link #hasLeft hasLeft}.
 */

public class ChunkedInputStream extends FilterInputStream {

    /**
     * Trailer headers read after the last chunk.
     *
     * @see #hasLeft()
     */

    public HeaderList footer = null;

    boolean started = false;
    /**
     * Bytes left in the current chunk; -1 once the last chunk or the end of input has been seen.
     */
    int count = 0;
    int markedCount = 0;

    /**
     * Constructor instantiating the object with a given input stream.
     *
     * @param in Input stream to read the chunks from.
     */

    public ChunkedInputStream(InputStream in) {
        super(in);
    }

    /**
     * Starts the next chunk once the current one is used up, and returns true at end. After the
     * first chunk, the line ending the previous chunk's data is read and discarded before the size
     * line.
     */
    boolean check() throws IOException {
        if (this.count > 0) return false;
        if (this.count == -1) return true;
        if (this.started) {
          if (Support.readLine(this.in) == null) {
              this.count = -1;
              return true;
          }
        }
        String s = Support.readLine(this.in);
        if (s == null) {
            this.count = -1;
            return true;
        }
        // Chunk extensions are dropped and the size is hex, e.g. "1a" gives 26. An empty size line
        // counts as zero.
        String param = Support.getParameters(s, null).trim();
        this.count = (param.equals("") ? 0 : Integer.parseInt(param,16));
        // A zero size ends the body; the trailer headers that follow are kept in footer.
        if (this.count <= 0) {
            try {
                this.footer = new HeaderList(this.in);
            } catch (ParseException e) {
                throw new IOException(e.toString());
            }
            this.count = -1;
            return true;
        }
        this.started = true;
        return false;
    }

    public int read() throws IOException {
        if (check()) return -1;
        this.count--;
        return this.in.read();
    }

    public int read(byte[] buf, int ofs, int len) throws IOException {
        if (check()) return -1;
        // Never reads past the current chunk; the next call parses the following size line.
        int l = this.in.read(buf,ofs,Math.min(this.count,len));
        this.count -= l;
        return l;
    }

    /**
     * Leaves the underlying stream open.
     */
    public void close() {
    }

    /**
     * Also records count, so reset returns to the same spot inside the current chunk.
     */
    public void mark(int readlimit) {
        this.in.mark(readlimit);
        this.markedCount = this.count;
    }

    public void reset() throws IOException {
        this.in.reset();
        this.count = this.markedCount;
    }

    /**
     * Returns whether the last chunk and the trailer
     * have not been read yet.
     *
     * @return <code>true</code> until the trailer has been read,
     * <code>false</code> after that.
     */ 

    public boolean hasLeft() {
        return this.footer == null;
    }

}

// EOF
