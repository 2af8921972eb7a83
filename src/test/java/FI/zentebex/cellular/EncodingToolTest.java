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
    File file = File.createTempFile("wsp", ".bin"), again = File.createTempFile("wsp", ".bin");

    try {
      String encoded = run("-encode", resource("two-parts.txt"), file.getPath());

      // Both parts, decoded back to MIME with the multipart subtype kept.
      assertTrue(encoded, encoded.contains("Compressed size of headers"));
      assertTrue(encoded, encoded.contains("Content-Type: multipart/alternative; boundary=\"_\""));
      assertTrue(encoded, encoded.contains("Content-Type: text/plain\r\nContent-Length: 11\r\n\r\nHello phone\r\n"));
      assertTrue(encoded, encoded.contains("Content-Type: text/html\r\nContent-Length: 18\r\n\r\n<p>Hello phone</p>\r\n"));

      // A uintvar header length, Content-Type 0x91 as application/vnd.wap.multipart.alternative,
      // the unknown Subject as text, 2 parts, then part 1: 1 header byte, 11 data bytes, text/plain.
      byte[] entity = Files.readAllBytes(file.toPath());
      assertEquals("\u0014\u0091\u00A6Subject\u0000two parts\u0000\u0002\u0001\u000B\u0083Hello phone",
                   new String(entity, 0, 36, "ISO-8859-1"));

      // Decoded and encoded again: the parts now carry their Content-Length.
      assertTrue(run("-decode", file.toURI().toString(), again.getPath()).startsWith("0000: A6"));
      String reencoded = new String(Files.readAllBytes(again.toPath()), "ISO-8859-1");
      assertTrue(reencoded, reencoded.endsWith("\u0002\u0003\u000B\u0083\u008D\u008BHello phone" +
                                               "\u0003\u0012\u0082\u008D\u0092<p>Hello phone</p>"));
    } finally { file.delete(); again.delete(); }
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

    String wml = run(new ByteArrayInputStream("<wml>\n<card>\n<do type=\"accept\" url=\"next.wml\"/>\n</card>\n</wml>\n".getBytes()), "-wml");

    assertTrue(wml, wml.contains("next.wml"));
  }
}
