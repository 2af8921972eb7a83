package FI.zentebex.cellular;

import static org.junit.Assert.*;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the WSP jobs rest on: header coding with the shipped tables, the integer forms and
 * truncated or malformed input.
 */
public class HeaderEncodingTest
{
  @BeforeClass
  public static void tables() throws Exception
  {
    EntityEncoding.initialize(null, null, false);
  }

  static byte[] bytes(int... values)
  {
    byte[] b = new byte[values.length];

    for (int i = 0; i < values.length; i++) b[i] = (byte)values[i];
    return b;
  }

  static HeaderList headers(String... lines)
  {
    HeaderList list = new HeaderList();

    for (int i = 0; i < lines.length; i += 2) list.append(new Header(lines[i], lines[i + 1]));
    return list;
  }

  @Test
  public void wellKnownAndUnknownHeadersRoundTrip() throws Exception
  {
    HeaderList list = headers("X-Custom", "hello",
                              "Content-Length", "1234",
                              "Accept-Language", "en, fi; q=0.5",
                              "Cache-Control", "no-cache, max-age=60",
                              "Connection", "close",
                              "Date", "Thu, 01 Jan 2004 00:00:00 GMT",
                              "Location", "http://example.com/",
                              "Content-Type", "text/html; charset=utf-8");

    for (boolean upper : new boolean[] {false, true}) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      HeaderEncoding.encode(list, out, upper);
      byte[] wire = out.toByteArray();
      // Content-Type goes first: field 0x11, text/html 0x02 and charset 0x01 = utf-8 (MIBenum 106);
      // in upper mode without its field code.
      byte[] head = upper ? bytes(0x03, 0x82, 0x81, 0xEA) : bytes(0x91, 0x03, 0x82, 0x81, 0xEA);
      assertArrayEquals(head, Arrays.copyOf(wire, head.length));
      // Content-Length is field 0x0D with a long integer; the unknown field is text at the end.
      assertTrue(new String(wire, "ISO-8859-1").contains("\u008D\u0002\u0004\u00D2"));
      assertTrue(new String(wire, "ISO-8859-1").endsWith("X-Custom\u0000hello\u0000"));

      HeaderList decoded = HeaderEncoding.decode(new ByteArrayInputStream(wire), 0, upper);
      assertTrue(decoded.toString(), EncodingTest.headerListsEquals(list, decoded));
    }
  }

  @Test
  public void uintvarEdges() throws Exception
  {
    long[] values = {0, 127, 128, 16383, 16384, 0xFFFFFFFFL};
    byte[][] wire = {bytes(0x00), bytes(0x7F), bytes(0x81, 0x00), bytes(0xFF, 0x7F),
                     bytes(0x81, 0x80, 0x00), bytes(0x8F, 0xFF, 0xFF, 0xFF, 0x7F)};

    for (int i = 0; i < values.length; i++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      HeaderEncoding.encodeUIntVar(out, values[i]);
      assertArrayEquals(wire[i], out.toByteArray());
      assertEquals(values[i], HeaderEncoding.decodeUIntVar(new ByteArrayInputStream(wire[i])));
    }
  }

  @Test
  public void longIntegerEdges() throws Exception
  {
    long[] values = {0, 255, 256, Long.MAX_VALUE};
    byte[][] wire = {bytes(0x01, 0x00), bytes(0x01, 0xFF), bytes(0x02, 0x01, 0x00),
                     bytes(0x08, 0x7F, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF)};

    for (int i = 0; i < values.length; i++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      HeaderEncoding.encodeLongInteger(out, values[i]);
      assertArrayEquals(wire[i], out.toByteArray());
      assertEquals(values[i], HeaderEncoding.decodeLongInteger(new ByteArrayInputStream(wire[i])));
    }
    // Integers under 128 take the short form, larger ones the long form.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    HeaderEncoding.encodeInteger(out, 127);
    HeaderEncoding.encodeInteger(out, 128);
    assertArrayEquals(bytes(0xFF, 0x01, 0x80), out.toByteArray());
    try {
      HeaderEncoding.decodeLongInteger(new ByteArrayInputStream(bytes(0x00)));
      fail("zero length long integer");
    } catch (DecodingException expected) { }
    try {
      HeaderEncoding.encodeShortInteger(out, 128);
      fail("short integer overflow");
    } catch (EncodingException expected) { }
  }

  @Test
  public void truncatedEntity() throws Exception
  {
    // A WAP multipart/mixed entity of two parts; the second part's headers are cut.
    byte[] entity = bytes(0x02,
                          0x01, 0x02, 0x83, 'a', 'b',
                          0x07, 0x01, 0x83, 'X', '-', 'A', 0x00, 'b');
    HeaderList body = headers("Content-Type", "application/vnd.wap.multipart/mixed");

    try {
      new EntityEncoding().decode(new ByteArrayInputStream(entity), body);
      fail("truncated entity decoded");
    } catch (EOFException expected) { }
    // Truncated and unknown header codes.
    assertDecodeFails(EOFException.class, bytes(0x8D, 0x02, 0x04));
    assertDecodeFails(EOFException.class, bytes('X', '-', 'A', 0x00, 'b'));
    assertDecodeFails(DecodingException.class, bytes(0xFF, 0x80));
  }

  static void assertDecodeFails(Class<?> kind, byte[] wire)
  {
    try {
      fail("decoded " + HeaderEncoding.decode(new ByteArrayInputStream(wire), 0));
    } catch (Exception e) {
      assertEquals(kind, e.getClass());
    }
  }
}
