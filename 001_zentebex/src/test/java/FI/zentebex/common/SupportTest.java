package FI.zentebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.FileNameMap;
import java.sql.Connection;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class SupportTest {

    @Test
    public void encodedWordsRoundTripAndLeaveAddressesPlain() {
        String from = "J\u00f6rg M\u00fcller <joerg@example.org>";
        String encoded = Support.encodeWords(from);
        assertTrue(encoded, encoded.startsWith("=?UTF-8?") && encoded.endsWith("?= <joerg@example.org>"));
        assertEquals(from, Support.decodeWords(encoded));
        assertEquals("plain <a@b>", Support.encodeWords("plain <a@b>"));
        assertEquals("Andr\u00e9 Pirard", Support.decodeWords("=?ISO-8859-1?Q?Andr=E9?= Pirard"));
    }

    @Test
    public void regexpPoolMatchesWholeNamesAndPrefersTheMostSpecificPattern() throws REException {
        RegexpPool pool = new RegexpPool();
        pool.add("*.txt", "text");
        assertEquals("text", pool.match("a.txt"));
        assertNull(pool.match("a.txt.bak"));
        pool.add("http://h/*", "site");
        pool.add("http://h/mail/*", "mail");
        assertEquals("mail", pool.match("http://h/mail/x"));
        assertEquals("site", pool.match("http://h/news"));
        try {
            pool.add("*.txt", "again");
            fail("duplicate pattern accepted");
        } catch (REException e) {
        }
        assertEquals("mail", pool.delete("http://h/mail/*"));
        assertEquals("site", pool.match("http://h/mail/x"));
    }

    @Test
    public void getParametersReturnsMainValueAndUnquotedParameters() {
        Map<String, String> params = new HashMap<String, String>();
        Vector<Assignment> list = new Vector<Assignment>();
        assertEquals("text/html", Support.getParameters(" text/html; charset=\"a;b\" ; q=0.5", params, false, list));
        assertEquals("a;b", params.get("charset"));
        assertEquals(2, list.size());
        assertTrue(list.get(0).quoted);
        assertEquals("0.5", list.get(1).value);
        assertEquals(false, list.get(1).quoted);
        assertEquals("1a", Support.getParameters("1a;ext", null));
        params.clear();
        assertEquals("attachment", Support.getParameters("Attachment; FileName=x.txt", params, true));
        assertEquals("x.txt", params.get("filename"));
        assertNull(Support.getParameters(null, null));
    }

    @Test
    public void getArgumentsSplitsSchemeTokenAndCommaParameters() {
        Map<String, Object> args = new HashMap<String, Object>();
        assertEquals("Digest", Support.getArguments("Digest username=\"Mu, fasa\", realm=\"r@h\",uri=\"/d\"", args));
        assertEquals("Mu, fasa", args.get("username"));
        assertEquals("/d", args.get("uri"));
        assertEquals("dXNlcjpwYQ==", Support.getArguments("dXNlcjpwYQ==", null));
        assertEquals("", Support.getArguments("realm=\"x\"", args));
        assertNull(Support.getArguments(" ", null));
    }

    @Test
    public void cookieParseKeepsEveryPairAndDates() {
        Map<String, String> props = new HashMap<String, String>();
        Support.parse("ID=42; path=/; expires=Wed, 09-Jun-2021 10:18:14 GMT; secure", props, ";", false);
        assertEquals("42", props.get("ID"));
        assertEquals("", props.get("secure"));
        Date d = Support.parse(props.get("expires"));
        assertEquals("Wed, 09 Jun 2021 10:18:14 GMT", Support.format(d));
        assertEquals(d, Support.parse("Wednesday, 09-Jun-21 10:18:14 GMT"));
        assertEquals(d, Support.parse("Wed Jun  9 10:18:14 2021"));
        assertEquals(d, Support.parse("9 Jun 2021 12:18:14 +0200"));
        assertNull(Support.parse("yesterday"));
        assertEquals(-1, Support.parseGeneralizedTime(Support.generalizedTime(-1)));
        assertEquals(d.getTime(), Support.parseGeneralizedTime(Support.generalizedTime(d.getTime())));
    }

    @Test
    public void quotingAndEscapingRules() {
        assertEquals("a \"b\"", Support.unquoteString(" \"a \\\"b\\\"\" "));
        assertEquals("a\\b", Support.unquoteSimpleString("\"a\\b\""));
        assertEquals("3", Support.uncommentString("3 (Normal (really))"));
        String id = "<a/b *c@x>";
        String encoded = Support.encode(id, null);
        assertTrue(encoded, encoded.matches("[A-Za-z0-9%+._-]*"));
        assertEquals(id, Support.decode(encoded));
        assertEquals("/a%20b/%C3%A4%3F", Support.encodePath("/a b/\u00e4?"));
        assertEquals("/a+b/\u00e4?", Support.decodePath("/a+b/%C3%A4%3F"));
        assertEquals("\\2a\\28x\\29", Support.escapeFilter("*(x)"));
    }

    @Test
    public void mimeMapReadsTheFormatThatW3ManagerSaves() throws Exception {
        File file = File.createTempFile("mime_types", null);
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("\n# Mime types saved by W3Server\n\n\"text/html .text/vnd.wap.wml:wml\"=html htm\n\"text/plain\"=txt\n");
        w.close();
        Map<String, Object> steps = new HashMap<String, Object>();
        FileNameMap map = Support.readMimeMap(file.getPath(), steps);
        assertEquals("text/html", map.getContentTypeFor("/a/Page.HTM"));
        assertEquals("text/plain", map.getContentTypeFor("b.txt"));
        assertNull(map.getContentTypeFor("c.gif"));
        assertEquals("[.text/vnd.wap.wml:wml]", String.valueOf(steps.get("text/html")));
    }

    @Test
    public void databaseScriptRunsStatementsEndingWithSemicolon() throws Exception {
        final Vector<String> executed = new Vector<String>();
        final Statement statement = (Statement)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Statement.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("execute")) executed.add((String)args[0]);
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
        Connection c = (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                return statement;
            }
        });
        Support.initializeDatabase(c, new StringReader("-- tables\n# x\ncreate table t (\n  a varchar(9) default ';'\n);\n\ninsert into t values ('x');\n"), "init.sql", null, null, false);
        assertEquals("[create table t (\n  a varchar(9) default ';'\n), insert into t values ('x')]", executed.toString());
        try {
            Support.initializeDatabase(c, new StringReader("drop table t\n"), "init.sql", null, null, false);
            fail("unterminated statement accepted");
        } catch (ParseException e) {
        }
    }
}
