package FI.zentebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import FI.zentebex.MarkInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Support.scanTag, scanValues, convert and filter as SSIServlet, Html2Wml and SearchFilter use them. */
public class TagScanTest {

    static InputStream page(String s) throws Exception {
        return new MarkInputStream(new ByteArrayInputStream(s.getBytes("8859_1")));
    }

    @Test
    public void probesTagsLikeSSIServlet() throws Exception {
        InputStream in = page("<p><servlet name=\"clock\" CODE=Clock.class><param name=tz value='U&amp;TC' checked/></servlet><!--#include file=\"a.html\" -->");
        Map<String, String> values = new HashMap<String, String>();

        // <p>: every probe fails and leaves the stream just after '<', for the skip to '>'
        assertEquals('<', in.read());
        assertEquals('/', Support.scanTag(in, "/servlet", false));
        assertEquals('a', Support.scanTag(in, "param", true));
        int c = Support.scanTag(in, "pre", true);
        assertEquals('r', c);
        while (c > -1 && c != '>')
            c = in.read();

        // <servlet ...>: the chain of probes passes again=true after the first
        assertEquals('<', in.read());
        assertEquals('/', Support.scanTag(in, "/servlet", false));
        assertEquals('p', Support.scanTag(in, "param", true));
        assertEquals(0, Support.scanTag(in, "servlet", true));
        assertEquals('>', Support.scanValues(in, values));
        assertEquals("clock", values.get("name"));
        assertEquals("Clock.class", values.get("code"));

        // <param ...>: quotes, entities and a value-less attribute
        assertEquals('<', in.read());
        assertEquals('/', Support.scanTag(in, "/servlet", false));
        assertEquals(0, Support.scanTag(in, "param", true));
        values.clear();
        assertEquals('>', Support.scanValues(in, values));
        assertEquals("U&TC", values.get("value"));
        assertEquals("", values.get("checked"));

        // </servlet>: the name followed by '>' gives -2 with '>' consumed
        assertEquals('<', in.read());
        assertEquals(-2, Support.scanTag(in, "/servlet", false));

        // The include is scanned, then SSIServlet resets to re-emit it
        assertEquals('<', in.read());
        assertEquals('/', Support.scanTag(in, "/servlet", false));
        assertEquals(0, Support.scanTag(in, "!--#include", true));
        values.clear();
        assertEquals('>', Support.scanValues(in, values));
        assertEquals("a.html", values.get("file"));
        assertEquals(-1, in.read());
        in.reset();
        assertEquals('!', in.read());
    }

    @Test
    public void endsCommentsAndStreams() throws Exception {
        // Html2Wml's comment loop stops when "--" is followed by '>'
        InputStream in = page(" x -- y -->z");
        int c, n = 0;
        do {
            in.mark(3);
            if ((c = Support.scanTag(in, "--", false)) < 0)
                break;
            in.reset();
            n++;
        } while (in.read() != -1);
        assertEquals(-2, c);
        assertEquals(8, n);
        assertEquals('z', in.read());

        assertEquals(-1, Support.scanTag(page("ab"), "abc", false));
        assertEquals(-1, Support.scanTag(page("abc"), "abc", false));
        assertEquals(-1, Support.scanValues(page(" href=\"x"), new HashMap<String, String>()));
    }

    @Test
    public void convertsCharacterReferences() throws Exception {
        boolean[] stop = new boolean[1];
        InputStream in = page("amp;eacute;#65;#x42;nbsp x;foo;#;lt");
        assertEquals('&', Support.convert(in, stop));
        assertEquals(0xe9, Support.convert(in, stop));
        assertEquals('A', Support.convert(in, stop));
        assertEquals('B', Support.convert(in, stop));
        // Without ';' the next character stays in the stream
        assertEquals(0xa0, Support.convert(in, stop));
        assertEquals(' ', in.read());
        assertEquals('x', in.read());
        assertEquals(';', in.read());
        // An unknown name is kept as text
        assertEquals('&', Support.convert(in, stop));
        assertEquals('f', in.read());
        in.read();
        in.read();
        in.read();
        assertEquals('&', Support.convert(in, stop));
        assertEquals('#', in.read());
        in.read();
        assertFalse(stop[0]);
        assertEquals('<', Support.convert(in, stop));
        assertTrue(stop[0]);
    }

    @Test
    public void filtersHtmlToText() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Support.filter(new ByteArrayInputStream(("<html><head><style>p {}</style><script type=x>if (a<b) c();</script></head>" +
            "<body><!-- <b>hidden</b> --><b>Caf&eacute;</b> &amp; <a href=\"x\">bar</a></body></html>").getBytes("8859_1")), out);
        assertEquals("Caf\u00e9 & bar", out.toString("8859_1"));
    }

}
