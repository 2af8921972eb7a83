/*
 * Makes each flush end the current deflate stream, write it out and reset the deflater. Later
 * writes then start a fresh deflate stream.
 */
package FI.zentebex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class DeflaterFlushOutputStream extends DeflaterOutputStream {

    public DeflaterFlushOutputStream(OutputStream out, Deflater deflater) {
        super(out,deflater);
    }

    public void flush() throws IOException {
        this.finish();
        super.flush();
        this.def.reset();
    }

}

// EOF
