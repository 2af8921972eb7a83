/*
 * Writes HTTP chunked transfer coding. Bytes collect in a fixed array, and each flush sends them
 * as one chunk. close() then sends the zero-size last chunk and the footer headers.
 */
package FI.zentebex;

import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends FilterOutputStream {

    public HeaderList footer = new HeaderList();
    int count = 0;
    boolean closed = false;
    byte[] buf = new byte[Support.bufferLength];

    public ChunkedOutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        // A full buffer is sent as a chunk before the next byte is stored.
        if (this.count >= this.buf.length) this.flush();
        this.buf[this.count++] = (byte) b;
    }

    public void write(byte[] buf, int ofs, int l) throws IOException {
        while (l > 0) {
            if (this.count >= this.buf.length) this.flush();
            int n = Math.min(this.buf.length-this.count,l);
            System.arraycopy(buf,ofs,this.buf,this.count,n);
            this.count += n;
            ofs += n;
            l -= n;
        }
    }

    public void flush() throws IOException {
        if (this.count == 0) return;
        // The size line is hexadecimal, so 4096 buffered bytes go out as "1000" followed by CRLF.
        Support.writeBytes(this.out, Integer.toHexString(this.count)+"\r\n", null);
        this.out.write(this.buf,0,this.count);
        this.out.write('\r');
        this.out.write('\n');
        this.out.flush();
        this.count = 0;
    }

    public void close() throws IOException {
        if (this.closed) return;
        this.flush();
        // The terminating chunk comes after the final data flush; the closed flag stops a second
        // close from sending it twice, and the wrapped stream is not closed.
        Support.writeBytes(this.out, "0\r\n", null);
        Support.sendHeaderList(this.out,this.footer);
        this.out.flush();
        this.closed = true;
    }

}

// EOF
