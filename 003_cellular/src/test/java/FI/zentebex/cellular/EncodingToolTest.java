package FI.zentebex.cellular;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * EncodingTest run as the command-line tool: entity coding, batch cases and link listing.
 */
public class EncodingToolTest
{
  static String resource(String name)
  {
    return EncodingToolTest.class.getResource(name).toString();
  }

  static String run(InputStream stdin, String... args) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream systemOut = System.out;
    InputStream systemIn = System.in;

    System.setOut(new PrintStream(out, true, "ISO-8859-1"));
    System.setIn(stdin);
    try {
      EncodingTest.main(args);
    } finally {
      System.setOut(systemOut);
      System.setIn(systemIn);
    }
    return out.toString("ISO-8859-1");
  }

  static String run(String... args) throws Exception
  {
    return run(new ByteArrayInputStream(new byte[0]), args);
  }

  @Test
  public void encodeAndDecodeTwoPartMessage() throws Exception
  {
    File file = File.createTempFile("wsp", ".bin");

    try {
      String encoded = run("-encode", resource("two-parts.txt"), file.getPath());

      // The WAP multipart/alternative type (0x26) and both parts, decoded back to MIME.
      assertTrue(encoded, encoded.contains("Compressed size of headers"));
      assertTrue(encoded, encoded.matches("(?s).*multipart/alternative; boundary=.*"));
      assertTrue(encoded, encoded.contains("Hello phone"));
      assertTrue(encoded, encoded.contains("<p>Hello phone</p>"));

      byte[] entity = Files.readAllBytes(file.toPath());
      // uintvar header length, then Content-Type 0x91 with application/vnd.wap.multipart.alternative
      assertEquals((byte)0x91, entity[1]);
      assertEquals((byte)0xA6, entity[2]);

      String decoded = run("-decode", file.toURI().toString());

      assertTrue(decoded, decoded.contains("Hello phone"));
    } finally { file.delete(); }
  }

  @Test
  public void batchCases() throws Exception
  {
    byte[] cases = Files.readAllBytes(new File(EncodingToolTest.class.getResource("cases.txt").toURI()).toPath());
    String report = run(new ByteArrayInputStream(cases));

    assertTrue(report, report.contains("content-length"));
    assertTrue(report, report.contains("X-Custom: hello"));
    assertFalse(report, report.contains("failures"));
    // A case whose bytes differ is reported.
    report = run(new ByteArrayInputStream("%wrong\nContent-Length: 1234\n=\n4: 8D 02 04 D3\n".getBytes()));
    assertTrue(report, report.contains("1 failures"));
  }

  @Test
  public void listLinks() throws Exception
  {
    String page = resource("page.html");
    String html = run("-html", page);

    assertTrue(html, html.contains(page.replace("page.html", "news.html")));
    assertTrue(html, html.contains("help.gif"));
    assertTrue(html, html.contains("/help/index.html?x=1"));

    String wml = run(new ByteArrayInputStream("<wml><card><do type=\"accept\" url=\"next.wml\"/></card></wml>".getBytes()), "-wml");

    assertTrue(wml, wml.contains("next.wml"));
  }
}
