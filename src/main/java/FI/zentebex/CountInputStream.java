/*
 * Passes reads through while totalling the bytes actually consumed, skips included. mark and reset
 * keep the total in step with the wrapped stream's position.
 */
package FI.zentebex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountInputStream extends FilterInputStream {

    long count = 0;
    long markedCount = 0;

    public CountInputStream(InputStream in) {
        super(in);
    }

    public long getCount() {
        return this.count;
    }

    public int read() throws IOException {
        int b = this.in.read();
        if (b != -1) this.count++;
        return b;
    }

    public int read(byte[] b, int ofs, int len) throws IOException {
        int l = this.in.read(b,ofs,len);
        // End of stream (-1) and zero-byte reads leave the total unchanged.
        if (l <= 0) return l;
        this.count += l;
        return l;
    }

    public int read(byte[] b) throws IOException {
        return this.read(b,0,b.length);
    }

    public long skip(long n) throws IOException {
        long l = this.in.skip(n);
        if (l <= 0) return l;
        this.count += l;
        return l;
    }

    /**
     * Saving the count with the mark lets reset rewind the total as well as the position.
     */
    public void mark(int f) {
        this.in.mark(f);
        this.markedCount = this.count;
    }

    public void reset() throws IOException {
        this.in.reset();
        this.count = this.markedCount;
    }

}

// EOF
