package FI.zentebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class SupportMessageTest {

    static InputStream stream(String s) throws Exception {
        return new ByteArrayInputStream(s.getBytes("8859_1"));
    }

    static String rest(InputStream in) throws Exception {
        return new String(in.readAllBytes(), "8859_1");
    }

    @Test
    public void multipartBodyIsSplitIntoStoredPartsAndRendered() throws Exception {
        HeaderList header = new HeaderList(stream("Content-Type: multipart/mixed; boundary=\"XX\"\r\n\r\n"));
        HeaderList fields = new HeaderList();
        InputStream source = stream("preamble\r\n--XX\r\nContent-Type: text/plain\r\n\r\n" +
            "Write to a@b.fi\r\n--XX\r\nContent-Type: application/octet-stream\r\n" +
            "Content-Transfer-Encoding: base64\r\n\r\nAAEC\r\n--XX--\r\n");
        EntityMemory entity = new EntityMemory();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Support.decodeBody(source, out, Support.getHtmlOutputStream(out, null, "8859_1"), header, fields,
            Support.getHeader(header, fields), "8859_1", "1/x/", entity, true, true, false, null);

        assertEquals(2, entity.getNumberOfElements());
        HeaderList part = new HeaderList();
        InputStream in = entity.load("2");
        Support.readHeaderList(in, part);
        assertEquals("application/octet-stream", part.getHeaderValue("content-type"));
        assertNull(part.getHeaderValue("content-transfer-encoding"));
        assertEquals("\000\001\002", rest(in));
        in = entity.load("1");
        Support.readHeaderList(in, part = new HeaderList());
        assertEquals("Write to a@b.fi", rest(in));

        String html = out.toString("8859_1");
        assertTrue(html, html.contains("Write to <a href=\"mailto:a@b.fi\">a@b.fi</a>"));
        assertTrue(html, html.contains("<a href=\"1/x/2\">application/octet-stream</a>"));
    }

    @Test
    public void singleBodyIsDecodedByItsTransferEncoding() throws Exception {
        HeaderList header = new HeaderList(stream("Content-Type: text/plain\r\n" +
            "Content-Transfer-Encoding: quoted-printable\r\nContent-Length: 9\r\n\r\n"));
        HeaderList fields = new HeaderList();
        EntityMemory entity = new EntityMemory();
        Support.decodeBody(stream("caf=E9 =3D"), null, null, header, fields,
            Support.getHeader(header, fields), "8859_1", null, entity, false, false, false, null);
        assertEquals(1, entity.getNumberOfElements());
        assertEquals("text/plain", fields.getHeaderValue("content-type"));
        assertNull(fields.getHeaderValue("content-length"));
        assertEquals("caf\u00e9 =", rest(entity.load("1", new HeaderList())));
    }

    @Test
    public void dotStreamUnstuffsAndStopsAtTheTerminator() throws Exception {
        InputStream server = stream("+OK\r\n..dot\r\nline\r\n.\r\nNEXT");
        assertEquals("+OK", Support.readLine(server));
        InputStream in = Support.getDotInputStream(server);
        assertEquals(".dot\r\nline\r\n", rest(in));
        in.close();
        assertEquals("NEXT", Support.readLine(server));
        assertNull(Support.readLine(server));
        assertEquals("a\nb\n\nc", rest(Support.getTextInputStream(stream("a\r\nb\r\rc"))));
    }

}
