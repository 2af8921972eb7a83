package FI.zentebex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class GZIPFillInputStream extends java.util.zip.GZIPInputStream {

    public GZIPFillInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Reading goes on across concatenated members (GZIPInputStream reads the next member's header)
     * and ends with -1 at the end of the last; when a read of some bytes yields nothing, the inflater
     * is reset and fed the rest of the input. EOFException becomes -1.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        while (true) {
            try {
                int n = super.read(b,off,len);
                if (n != 0 || len == 0) return n;
                int r = this.inf.getRemaining();
                this.inf.reset();
                // The unused input is the last r bytes of the filled part of buf.
                if (r > 0) this.inf.setInput(this.buf,this.len-r,r);
            } catch (EOFException e) {
                return -1;
            }
        }
    }

}

// EOF
