package FI.zentebex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class GZIPFillInputStream extends java.util.zip.GZIPInputStream {

    public GZIPFillInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * When a gzip member ends with input left over, the inflater is reset and fed the rest, so
     * reading goes on across concatenated members. EOFException becomes -1.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        while (true) {
            try {
                int n = super.read(b,off,len);
                if (n > 0) return n;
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
