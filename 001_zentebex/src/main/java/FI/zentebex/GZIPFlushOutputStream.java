package FI.zentebex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPFlushOutputStream extends GZIPOutputStream {

    public GZIPFlushOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    /** Finishes the compressed data, flushes it and resets the deflater.
      * Can't be applied in the middle of stream, unless data
      * flushing is required immediately.
      */

    public void flush() throws IOException {
        this.finish();
        super.flush();
        // Resetting lets writing continue after a flush; the gzip header is not written again.
        this.def.reset();
    }

}

// EOF
