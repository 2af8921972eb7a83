package FI.zentebex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class GZIPFlushOutputStream extends GZIPOutputStream {

    public GZIPFlushOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    /** Finishes the compressed data, flushes it and starts a new gzip member.
      * Can't be applied in the middle of stream, unless data
      * flushing is required immediately.
      */

    public void flush() throws IOException {
        this.finish();
        super.flush();
        // Resetting lets writing continue after a flush, in a new member with its own header and CRC.
        this.def.reset();
        this.crc.reset();
        this.out.write(new byte[] {(byte)0x1f, (byte)0x8b, Deflater.DEFLATED, 0, 0, 0, 0, 0, 0, (byte)0xff});
    }

}

// EOF
