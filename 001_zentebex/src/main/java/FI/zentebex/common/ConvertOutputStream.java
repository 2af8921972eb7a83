package FI.zentebex.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes through a scan string: each occurrence of scan in the bytes written is replaced by
 * what convert returns.
 */
public class ConvertOutputStream extends FilterOutputStream {

    protected String scan;
    protected String charsetName;

    public ConvertOutputStream(OutputStream out, String scan, String replace) {
        super(out);
        throw new UnsupportedOperationException();
    }

    public void setCharsetName(String name) {
        throw new UnsupportedOperationException();
    }

    public String convert(String matched, String replace) throws IOException {
        return null;
    }

    public int getLastChar() {
        throw new UnsupportedOperationException();
    }

    public void write(int b) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void flush() throws IOException {
        throw new UnsupportedOperationException();
    }

}
