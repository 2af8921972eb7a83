/*
 * Reads input 16 bytes at a time and writes one line per chunk: hex offset, the bytes in
 * upper-case hex, then their printable characters.
 */
package FI.zentebex.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HexFormat;

/**
 * Writes a hex dump: offset, 16 bytes in hex and as characters per line.
 */
public class HexDumpEncoder {

    public void encodeBuffer(byte[] b, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(b), out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        HexFormat hex = HexFormat.of().withUpperCase();
        byte[] b = new byte[16];
        // readNBytes fills all 16 bytes unless the stream ends, so only the last line can be
        // short.
        for (int offset = 0, n; (n = in.readNBytes(b, 0, b.length)) > 0; offset += n) {
            // The short cast keeps four hex digits: offset 65536 prints as 0000.
            StringBuilder line = new StringBuilder(hex.toHexDigits((short)offset)).append(": ");
            // Absent bytes pad with three spaces so the character column lines up.
            for (int i = 0; i < b.length; i++)
                line.append(i < n ? hex.toHexDigits(b[i]) + " " : "   ").append(i == 7 ? " " : "");
            line.append(' ');
            for (int i = 0; i < n; i++)
                line.append(b[i] >= ' ' && b[i] < 127 ? (char)b[i] : '.');
            out.write((line + System.lineSeparator()).getBytes("8859_1"));
        }
        out.flush();
    }

}
