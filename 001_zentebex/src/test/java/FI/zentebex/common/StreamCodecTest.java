package FI.zentebex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The boundary streams, BASE64, the form decoder and text/enriched. */
public class StreamCodecTest {

    /** Delivers at most three bytes a read, so matches are split across reads. */
    static InputStream chunked(String s) throws IOException {
        return new FilterInputStream(new ByteArrayInputStream(s.getBytes("8859_1"))) {
            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, Math.min(len, 3));
            }
        };
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[5];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return out.toString("8859_1");
    }

    @Test
    public void stopsAtBoundaryLikeSMServlet() throws Exception {
        InputStream in = chunked("--xyz\r\nA: b\r\n\r\nda\r\n--xy\r\n--xyz--\r\n");
        readAll(new ConvertInputStream(in, "--xyz", "\r", true, true));
        assertEquals('\r', in.read());
        in.read();
        // A partial match within the part is data; nothing after the boundary is read
        assertEquals("A: b\r\n\r\nda\r\n--xy", readAll(new ConvertInputStream(in, "\r\n--xyz", false, true)));
        assertEquals('-', in.read());
    }

    @Test
    public void lengthensBoundaryFoundInData() throws Exception {
        String data = "a\r\n--_\r\n--_Q\r\n--_Qz\r\n--";
        ConvertInputStream in = new ConvertInputStream(chunked(data), "\r\n--_");
        assertEquals(data, readAll(in));
        assertTrue(in.getScan().startsWith("\r\n--_"));
        assertTrue(data.indexOf(in.getScan()) == -1);
    }

    @Test
    public void stuffsDotsAcrossWrites() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConvertOutputStream cout = new ConvertOutputStream(out, "\n.", "\n..");
        cout.write(".a\r\n".getBytes("8859_1"));
        cout.flush();
        cout.write(".\r\nb.\r".getBytes("8859_1"));
        assertEquals('\r', cout.getLastChar());
        cout.write('\n');
        cout.flush();
        assertEquals("..a\r\n..\r\nb.\r\n", out.toString("8859_1"));
    }

    @Test
    public void roundTripsBase64() throws Exception {
        byte[] b = new byte[200];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)(i * 7);
        // SMTP AUTH and Authorization values are one line; folded text decodes the same
        assertEquals("dXNlcjpwYXNz", new BASE64Encoder().encode("user:pass".getBytes("8859_1")));
        String line = new BASE64Encoder(0).encode(b), folded = new BASE64Encoder(76).encode(b);
        assertTrue(line.indexOf('\n') == -1 && folded.indexOf("\r\n") == 76);
        assertArrayEquals(b, new BASE64Decoder().decodeBuffer(line));
        assertArrayEquals(b, new BASE64Decoder().decodeStream(folded));
    }

    @Test
    public void splitsFormData() throws Exception {
        InputStream in = new ByteArrayInputStream("to=a+b%21&text=x%3D1".getBytes("8859_1"));
        URLDecoder decoder = new URLDecoder(true);
        assertEquals("to", new String(decoder.decodeBuffer(in), "UTF-8"));
        assertEquals('=', decoder.c);
        assertEquals("a b!", new String(decoder.decodeStream(in), "UTF-8"));
        assertEquals('&', decoder.c);
        decoder.decodeBuffer(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decoder.decodeStream(in, out);
        assertEquals("x=1", out.toString("UTF-8"));
        assertEquals(-1, decoder.c);
    }

    @Test
    public void convertsEnrichedText() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Enriched2HtmlInputStream.convert(new ByteArrayInputStream(
            "<bold>Hi</bold>\r\nall\r\n\r\n<color><param>red</param>a<<b & c></color><nofill>x\ny</nofill><x-unknown>z".getBytes("8859_1")),
            out, null);
        assertEquals("<b>Hi</b> all<br>\n<font color=\"red\">a&lt;b &amp; c&gt;</font><pre>x\ny</pre>z", out.toString("8859_1"));
    }

}
