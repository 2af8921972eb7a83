/*
 * Reads the connection's content as a series of streams. When the current one ends, it asks the
 * connection for the next. If another stream exists, the read throws NextInputStreamException
 * instead of returning data. A null stream means everything is consumed. The constructor resets
 * the connection's parts map and index before the first read.
 */
package FI.zentebex;

import FI.zentebex.common.NextInputStreamException;
import FI.zentebex.common.Support;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

class FeederInputStream extends FilterInputStream {

    OwnURLConnection uc = null;
    OwnNetworkClient networkClient = null;

    FeederInputStream(OwnURLConnection uc, InputStream in, OwnNetworkClient networkClient) {
        super(in);
        this.uc = uc;
        this.networkClient = networkClient;
        uc.parts = new HashMap<>();
        // The index starts again from index0 so the sequence of next streams begins at its first
        // entry.
        uc.index = uc.index0;
    }

    public int read() throws IOException {
        if (this.in == null) return -1;
        int b = this.in.read();
        if (b != -1) return b;
        try {
            this.in = this.uc.getNextInputStream(this.networkClient);
        } catch (java.text.ParseException e) {
            throw new IOException(Support.stackTrace(e));
        }
        // The switch is reported to the caller through an exception, and the next read uses the
        // new stream.
        if (this.in != null) throw new NextInputStreamException();
        return -1;
    }

    public int read(byte[] b, int ofs, int len) throws IOException {
        if (this.in == null) return -1;
        int l = this.in.read(b,ofs,len);
        // A result of zero or less, including the zero a len of 0 gives, is taken as the end of
        // the current stream.
        if (l > 0) return l;
        try {
            this.in = this.uc.getNextInputStream(this.networkClient);
        } catch (java.text.ParseException e) {
            throw new IOException(Support.stackTrace(e));
        }
        if (this.in != null) throw new NextInputStreamException();
        return -1;
    }

    public int read(byte[] b) throws IOException {
        return this.read(b,0,b.length);
    }

}

// EOF
