package FI.zentebex.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes through a scan string: each occurrence of scan in the bytes written is replaced by
 * what convert returns. The data starts as if after a line break, so a scan starting with
 * "\n" also matches at its very start.
 */
public class ConvertOutputStream extends FilterOutputStream {

    protected String scan;
    protected String charsetName;

    /** What convert gives by default. */
    String replace;

    /** The bytes of scan that scanBytes was made of, in charsetName. */
    String scanned = null;
    byte[] scanBytes;

    /**
     * The bytes written last that match the start of scan, held back; the first written of
     * them have been passed on already by flush.
     */
    byte[] window = new byte[0];
    int matched = 0, written = 0;

    int lastChar = '\n';

    public ConvertOutputStream(OutputStream out, String scan, String replace) {
        super(out);
        this.scan = scan;
        this.replace = replace;
        if (scan.startsWith("\n")) {
            window = new byte[] {'\n'};
            matched = written = 1;
        }
    }

    public void setCharsetName(String name) {
        charsetName = name;
        scanned = null;
    }

    /**
     * Answers what is written in place of an occurrence of scan. Subclasses may change scan
     * and out here; the result goes to out as it is afterwards.
     */
    public String convert(String matched, String replace) throws IOException {
        return replace;
    }

    /** Answers the last byte written, '\n' before any. */
    public int getLastChar() {
        return lastChar;
    }

    String charset() {
        return charsetName != null ? charsetName : "8859_1";
    }

    public void write(int b) throws IOException {
        lastChar = b & 0xff;
        if (scan != scanned) {
            scanBytes = scan.getBytes(charset());
            scanned = scan;
        }
        if (window.length <= matched)
            window = java.util.Arrays.copyOf(window, Math.max(scanBytes.length, matched + 1));
        window[matched++] = (byte)b;
        // Bytes that cannot begin an occurrence any more go on
        int drop = 0;
        while (!startsScan(drop))
            drop++;
        if (drop > written)
            out.write(window, written, drop - written);
        written = Math.max(written - drop, 0);
        System.arraycopy(window, drop, window, 0, matched -= drop);
        if (matched < scanBytes.length)
            return;
        String match = new String(window, 0, matched, charset());
        byte[] flushed = java.util.Arrays.copyOf(window, written);
        matched = written = 0;
        byte[] converted = convert(match, replace).getBytes(charset());
        // Bytes passed on by flush already stand for the start of the result
        int skip = java.util.Arrays.equals(converted, 0, Math.min(flushed.length, converted.length),
            flushed, 0, flushed.length) ? flushed.length : 0;
        out.write(converted, skip, converted.length - skip);
    }

    boolean startsScan(int from) {
        if (matched - from > scanBytes.length)
            return false;
        for (int i = from; i < matched; i++)
            if (window[i] != scanBytes[i - from])
                return false;
        return true;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++)
            write(b[off + i]);
    }

    /**
     * Passes on the bytes held back, and flushes out. They still count for an occurrence of
     * scan that the next bytes complete.
     */
    public void flush() throws IOException {
        out.write(window, written, matched - written);
        written = matched;
        out.flush();
    }

}
