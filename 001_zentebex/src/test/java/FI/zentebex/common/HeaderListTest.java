package FI.zentebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;

import org.junit.Test;

public class HeaderListTest {

    static InputStream stream(String s) throws Exception {
        return new ByteArrayInputStream(s.getBytes("8859_1"));
    }

    @Test
    public void parsingStopsAtTheBlankLineAndLooksNamesUpIgnoringCase() throws Exception {
        InputStream in = stream("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nX-Long: a\r\n\tb\r\n" +
            "Set-Cookie: x=1\nset-cookie: y=2\r\n\r\nBody: not a header\r\n");
        HeaderList list = new HeaderList(in);
        assertEquals("HTTP/1.1 200 OK", list.iterator().next().getValue());
        assertEquals("", list.iterator().next().getName());
        assertEquals("text/plain", list.getHeaderValue("CONTENT-type"));
        assertEquals("a b", list.getHeaderValue("x-long"));
        assertEquals(2, list.getHeaders("Set-Cookie").length);
        assertNull(list.getHeaderValue("body"));
        assertEquals(5, list.size());
        // The body is left unread.
        assertEquals('B', in.read());

        list.replace(new Header("SET-COOKIE", "z=3"));
        assertEquals(4, list.size());
        assertEquals("z=3", list.getHeaderValue("set-cookie"));
        HeaderList copy = (HeaderList) list.clone();
        copy.remove("Content-Type");
        assertFalse(copy.hasHeader("content-type"));
        assertEquals("text/plain", list.getHeaderValue("content-type"));
        assertEquals("[a b]", list.get("X-Long").toString());
    }

    @Test
    public void malformedLinesAreRejected() throws Exception {
        try {
            new HeaderList(stream("Content-Type: text/plain\r\nno colon here\r\n\r\n"));
            fail();
        } catch (ParseException e) {
        }
        HeaderList extra = new HeaderList();
        try {
            HeaderList.parseHeaders(stream("HTTP/1.1 200 OK\r\n"), extra, false);
            fail();
        } catch (ParseException e) {
        }
    }

    @Test
    public void headersAreSentWithCrlfAndABlankLine() throws Exception {
        HeaderList list = new HeaderList();
        list.append(new Header("", "GET / HTTP/1.1"));
        list.append(new Header("Host", "localhost"));
        list.append(new Header("Content-Length", 3));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Support.sendHeaderList(out, list);
        assertEquals("Host: localhost\r\nContent-Length: 3\r\n\r\n", out.toString("8859_1"));
        out.reset();
        Support.sendMessage(out, list);
        assertEquals("GET / HTTP/1.1\r\nHost: localhost\r\nContent-Length: 3\r\n\r\n", out.toString("8859_1"));
        // What is sent reads back the same.
        assertEquals(list.size(), new HeaderList(new ByteArrayInputStream(out.toByteArray())).size());
    }

}
