/*
 * Runs a server whose servlets file mounts four XmlTemplates servlets. templates serves the
 * shipped template directory, own serves this test's templates, and again and runs are two more
 * instances. Each servlet is configured with SQL bean options on an in-memory H2 database. The
 * tests then fetch pages and check the filled-in HTML, WML, redirects and error answers. Because
 * the templates and again servlets share one database, rows added by one request are seen by later
 * requests on the other.
 */
package FI.zentebex.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import FI.zentebex.beans.BeanContainer;
import FI.zentebex.server.W3Server;
import FI.zentebex.server.W3ServerTest;

import java.io.File;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped templates of settings/data/templates, served by a running server through its
 * servlets file, with the SQL bean on an in-memory database, and the tests' own templates of
 * PageBean and of faults.
 */
public class XmlTemplatesTest {
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Tab-indented lines belong to the servlet entry above them. With DB_CLOSE_DELAY=-1, H2
		// keeps the in-memory database alive after its last connection closes, so rows persist
		// from request to request.
		String sql = "\tsql:url=\"jdbc:h2:mem:books;DB_CLOSE_DELAY=-1\"\n\tsql:driverClasses=\"org.h2.Driver\"\n"
			+ "\tsql:database=\"books\"\n\tsql:dbInitFilename=\"settings/data/templates/books.sql\"\n";
		// Sets name from the name parameter and size from the literal 7. It then loops over the
		// items array and the indexed item property, which stops at the null from getItem(3). It
		// reads class names through getter chains, loops over the two readers, shows a paragraph
		// on each side of a name test, and fetches item 1 by index.
		String page = "<html>\n<xml:useBean id=\"page\" class=\"FI.zentebex.xml.PageBean\">\n<xml:setProperty property=\"page:name\" param=\"name\"/>\n"
			+ "<xml:setProperty property=\"page:size\" value=\"7\"/>\n</xml:useBean>\n"
			+ "<h1>Hello <xml:getProperty property=\"page:name\"/></h1>\n"
			+ "<ul><xml:loop property=\"page:items\" propertyElement=\"item\"><li><xml:getProperty property=\"item\"/></li></xml:loop></ul>\n"
			+ "<ol><xml:loop property=\"page:item\" propertyElement=\"item\"><li><xml:getProperty property=\"item\"/></li></xml:loop></ol>\n"
			+ "<p>count=<xml:getProperty property=\"page:loopCount\"/> size=<xml:getProperty property=\"page:size\"/></p>\n"
			+ "<p>class=<xml:getProperty property=\"page:class:simpleName\"/></p>\n"
			+ "<p><xml:loop property=\"page:items\" propertyElement=\"item\"><b><xml:getProperty property=\"item:class:simpleName\"/></b></xml:loop></p>\n"
			+ "<p><xml:loop property=\"page:reader\" propertyElement=\"reader\"><i>r</i></xml:loop></p>\n"
			+ "<xml:includeIf property=\"page:name\" value=\"World\"><p>included</p></xml:includeIf>\n"
			+ "<xml:excludeIf property=\"page:name\" value=\"World\"><p>excluded</p></xml:excludeIf>\n"
			+ "<p>second=<xml:getProperty property=\"page:item\" index=\"1\"/></p>\n<xml:display value=\"&lt;hr/&gt;\"/>\n</html>\n";
		// Each name/text pair lands under data/own. page.html and the other pages here are the
		// templates that the own and runs servlets serve.
		File data = W3ServerTest.dataDirectory("own/mime_types", "\"text/html\"=html\n", "own/page.html", page,
			"own/redirect.html", "<html>\n<xml:useBean id=\"page\" class=\"FI.zentebex.xml.PageBean\">\n"
			+ "<xml:setProperty property=\"page:target\" param=\"target\"/>\n</xml:useBean>\n<p>No redirect</p>\n</html>\n",
			"own/star.html", "<html><xml:useBean id=\"page\" class=\"FI.zentebex.xml.PageBean\"><xml:setProperty property=\"page:*\"/></xml:useBean>"
			+ "<p><xml:getProperty property=\"page:name\"/></p></html>",
			"own/runs.sql", "create table runs (n integer);\n",
			"own/runs.html", "<html><xml:useBean id=\"sql\" class=\"FI.zentebex.sqlbean.SqlBean\"/><p>runs</p></html>",
			"own/bytes.html", "<html><xml:useBean id=\"sql\" class=\"FI.zentebex.sqlbean.SqlBean\"/>"
			+ "<p><xml:getProperty property=\"sql:bytesResults:bytes\" index=\"0\"/></p><xml:loop property=\"sql:results:bytes\" propertyElement=\"row\">"
			+ "<p>[<xml:getProperty property=\"row:bytesByName:b\"/>|<xml:getProperty property=\"row:bytesColumns\" index=\"1\"/>]</p></xml:loop></html>",
			"own/missing.html", "<html><xml:useBean id=\"x\" class=\"FI.zentebex.xml.NoSuchBean\"/></html>",
			"own/unknown.html", "<html><xml:useBean id=\"sql\" class=\"FI.zentebex.sqlbean.SqlBean\"/>"
			+ "<p><xml:getProperty property=\"sql:stringResults:nothing\" index=\"0\"/></p></html>",
			"own/rename.html", "<html><xml:useBean id=\"sql\" class=\"FI.zentebex.sqlbean.SqlBean\"/>"
			+ "<p><xml:getProperty property=\"sql:intResults:rename\" index=\"0\"/></p></html>");
		// The replace calls on sql match only the database option, ="books". The url keeps
		// mem:books, so again opens the same database as templates and runs books.sql over it once
		// more. runs gets its own database name and runs.sql, which creates a table without IF NOT
		// EXISTS.
		W3ServerTest.write(new File(data, "servlets"),
			"templates FI.zentebex.xml.XmlTemplates\n\tdirectory=\"settings/data/templates\"\n" + sql
			+ "\tsql:statement:byTitle=\"select id, title from books where title >= ${from} order by id\"\n"
			+ "\tsql:statement:count=\"select count(*) from books\"\n"
			+ "\tsql:statement:add=\"insert into books values (${id:Integer}, ${title})\"\n"
			+ "own FI.zentebex.xml.XmlTemplates\n\tdirectory=\"" + new File(data, "own").getPath().replace('\\', '/') + "\"\n" + sql
			+ "\tsql:statement:rename=\"update books set title = ${title} where id = ${id:Integer!known}\"\n"
			+ "\tsql:statement:known=\"select id from books where id = ${id:Integer}\"\n"
			+ "\tsql:statement:bytes=\"select X'4142' a, cast(null as varbinary) b\"\n"
			+ "again FI.zentebex.xml.XmlTemplates\n\tdirectory=\"settings/data/templates\"\n" + sql.replace("=\"books\"", "=\"again\"")
			+ "runs FI.zentebex.xml.XmlTemplates\n\tdirectory=\"" + new File(data, "own").getPath().replace('\\', '/') + "\"\n"
			+ sql.replace("=\"books\"", "=\"runs\"").replace("settings/data/templates/books.sql", new File(data, "own/runs.sql").getPath().replace('\\', '/')));
		// No extra options are given, so the default log level applies. Only the port is kept.
		port = W3ServerTest.start(data, "").port;
	}

	@AfterClass
	public static void end() {
		W3Server.shutdown();
	}

	static Map<String, String> get(String path) throws Exception {
		// HTTP/1.0 makes the server close the connection, which bounds a body sent without a
		// length.
		return W3ServerTest.request(port, "GET " + path + " HTTP/1.0\r\n\r\n");
	}

	@Test
	public void beanPropertiesLoopsAndConditionsFillTheHtmlTemplate() throws Exception {
		Map<String, String> response = get("/own/page.html?name=World");
		assertEquals("text/html", response.get("content-type"));
		String body = response.get("body");
		assertTrue(body, body.startsWith("<html>"));
		assertTrue(body, body.contains("<h1>Hello World</h1>"));
		assertTrue(body, body.contains("<ul><li>one</li><li>two</li></ul>"));
		// getItem returns item0 to item2 and then null at index 3, which ends the loop.
		assertTrue(body, body.contains("<ol><li>item0</li><li>item1</li><li>item2</li></ol>"));
		// loopCount counts the elements written, not the null that ends them
		assertTrue(body, body.contains("<p>count=3 size=7</p>"));
		// getters lead into beans of classes not yet examined, also from an element of an array
		assertTrue(body, body.contains("<p>class=PageBean</p>"));
		// Each element of getItems is a String, so the class chain gives String twice.
		assertTrue(body, body.contains("<p><b>String</b><b>String</b></p>"));
		// the null that ends a loop of closeable elements is not closed
		assertTrue(body, body.contains("<p><i>r</i><i>r</i></p>"));
		assertTrue(body, body.contains("<p>included</p>"));
		assertFalse(body, body.contains("excluded"));
		assertTrue(body, body.contains("<p>second=item1</p>"));
		assertTrue(body, body.contains("<hr/>"));
		// With the name Moon the includeIf body is dropped.
		assertFalse(body, get("/own/page.html?name=Moon").get("body").contains("included"));
		// property="*" sets the properties that the request's parameters name
		assertTrue(get("/own/star.html?name=Star").get("body").contains("<p>Star</p>"));
		// the beans of finished requests have left the bean context
		assertEquals(0, BeanContainer.bcss.size());
	}

	@Test
	public void wmlTemplateIsWrittenAsAWholeDocument() throws Exception {
		Map<String, String> response = get("/templates/books.wml?from=B");
		assertEquals("text/vnd.wap.wml", response.get("content-type"));
		String body = response.get("body");
		// The WML page must be written as a whole XML document, so it begins with an XML
		// declaration.
		assertTrue(body, body.startsWith("<?xml"));
		assertTrue(body, body.contains("<wml>") && body.contains("<card id=\"books\"><p>Beta<br />"));
	}

	@Test
	public void redirectFromABeanIsAFound() throws Exception {
		// A target parameter makes processRequest throw RedirectException, which the servlet turns
		// into a 302 with that Location.
		Map<String, String> response = get("/own/redirect.html?target=http://127.0.0.1/elsewhere");
		assertTrue(response.get(""), response.get("").matches("HTTP/1\\.[01] 302 .*"));
		assertEquals("http://127.0.0.1/elsewhere", response.get("location"));
	}

	@Test
	public void sqlBeanQueriesAndInsertsWithRequestParameters() throws Exception {
		// Inserting id 3 with title Gamma reports one row. The titles from B on are then Beta and
		// Gamma, and count is 3.
		String added = get("/templates/add.html?id=3&title=Gamma").get("body");
		assertTrue(added, added.contains("<p>added=1</p>"));
		String body = get("/templates/books.html?from=B").get("body");
		assertTrue(body, body.contains("<table><tr><td>2</td><td>Beta</td></tr><tr><td>3</td><td>Gamma</td></tr></table>"));
		assertTrue(body, body.contains("<p>count=3</p>"));
		// books.sql runs again, as at a restart, on the database that has its tables and rows
		assertTrue(get("/again/books.html?from=B").get("body").contains("<p>count=3</p>"));
		// a database request parameter does not run the init script once more
		get("/runs/runs.html?database=one");
		assertTrue(get("/runs/runs.html?database=two").get("body").contains("<p>runs</p>"));
		// binary columns: the bytes of a column, and SQL NULL as empty
		body = get("/own/bytes.html?q=1").get("body");
		assertTrue(body, body.contains("<p>AB</p>"));
		assertTrue(body, body.contains("<p>[|]</p>"));
		// No title sorts at or after Z, so the loop writes no rows.
		assertTrue(get("/templates/books.html?from=Z").get("body").contains("<table></table>"));
		// four cannot be converted for the ${id:Integer} parameter of add, so the request fails
		// with a 500 whose body names NumberFormatException.
		Map<String, String> response = get("/templates/add.html?id=four&title=Delta");
		assertTrue(response.get(""), response.get("").matches("HTTP/1\\.[01] 500 .*"));
		assertTrue(response.get("body"), response.get("body").contains("NumberFormatException"));
	}

	@Test
	public void missingBeanClassUnknownStatementAndFailedCheckAreServerErrors() throws Exception {
		// The bean class does not exist, so useBean fails with ClassNotFoundException and the
		// request gets a 500.
		Map<String, String> response = get("/own/missing.html");
		assertTrue(response.get(""), response.get("").matches("HTTP/1\\.[01] 500 .*"));
		assertTrue(response.get("body"), response.get("body").contains("ClassNotFoundException"));
		// The template asks for a statement named nothing, which no sql:statement option defines.
		response = get("/own/unknown.html?q=1");
		assertTrue(response.get(""), response.get("").matches("HTTP/1\\.[01] 500 .*"));
		assertTrue(response.get("body"), response.get("body").contains("Unknown statement nothing"));
		// The rename statement's id must also be found by the known statement. No book has id 9,
		// so the check fails.
		response = get("/own/rename.html?id=9&title=Omega");
		assertTrue(response.get(""), response.get("").matches("HTTP/1\\.[01] 500 .*"));
		assertTrue(response.get("body"), response.get("body").contains("id must have already entry"));
	}
}
