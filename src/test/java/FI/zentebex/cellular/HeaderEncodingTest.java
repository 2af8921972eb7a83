/*
 * Tests the WSP header and entity coding against exact byte arrays. Integer forms are checked both
 * ways against a table of wire bytes, and header values are checked by encoding a one-header list,
 * decoding it and reading the value back. Cut or bad input must throw one exact exception class. A
 * decoded multipart entity must encode again to the same bytes. The tables are set up once in the
 * @BeforeClass method, before any test calls the coding methods.
 */
package FI.zentebex.cellular;

import static org.junit.Assert.*;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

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
    // JUnit runs this once, before the first test; every encode and decode call below depends on
    // the state it sets up.
    EntityEncoding.initialize(null, null, false);
  }

  /**
   * Each int is cast to a byte, so unsigned wire values can be written as they appear; 0xFF
   * becomes -1 and 0x80 becomes -128, with the same bits.
   */
  static byte[] bytes(int... values)
  {
    byte[] b = new byte[values.length];

    for (int i = 0; i < values.length; i++) b[i] = (byte)values[i];
    return b;
  }

  /**
   * Reads the arguments as name, value pairs and appends them in order, so it needs an even count;
   * an odd count makes lines[i + 1] throw ArrayIndexOutOfBoundsException.
   */
  static HeaderList headers(String... lines)
  {
    HeaderList list = new HeaderList();

    for (int i = 0; i < lines.length; i += 2) list.append(new Header(lines[i], lines[i + 1]));
    return list;
  }

  @Test
  public void uintvarEdges() throws Exception
  {
    long[] values = {0, 127, 128, 16383, 16384, 0xFFFFFFFFL};
    // Seven bits go in each byte, most significant group first, with the high bit set on every
    // byte except the last. For 16384 = 1 << 14 the groups are 1, 0, 0, giving 0x81 0x80 0x00. For
    // 0xFFFFFFFF the top group has four bits, 0xF, giving 0x8F, then three 0xFF bytes and a final
    // 0x7F.
    byte[][] wire = {bytes(0x00), bytes(0x7F), bytes(0x81, 0x00), bytes(0xFF, 0x7F),
                     bytes(0x81, 0x80, 0x00), bytes(0x8F, 0xFF, 0xFF, 0xFF, 0x7F)};

    // Each value is checked both ways: its encoding must equal the table entry, and decoding the
    // table entry must give the value back.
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
    // A length byte is followed by the value big-endian with no leading zero bytes, but zero still
    // takes one byte. So 256 is 0x02 0x01 0x00, and Long.MAX_VALUE needs all eight bytes after
    // 0x08.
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
    // 127 becomes the single byte 0x7F with its high bit set, which is 0xFF. 128 becomes length 1
    // followed by 0x80.
    assertArrayEquals(bytes(0xFF, 0x01, 0x80), out.toByteArray());
    try {
      // A length byte of zero is rejected as malformed rather than read as the value 0.
      HeaderEncoding.decodeLongInteger(new ByteArrayInputStream(bytes(0x00)));
      fail("zero length long integer");
    } catch (DecodingException expected) { }
    try {
      // The short form holds only 0 to 127, so 128 must throw instead of being written.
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
    // The entity begins with a part count of 2. Each part then has a header length, a data length,
    // the headers and the data. The second part declares 7 header bytes and 1 data byte, but only
    // 6 bytes remain.
    HeaderList body = headers("Content-Type", "application/vnd.wap.multipart/mixed");

    try {
      new EntityEncoding().decode(new ByteArrayInputStream(entity), body);
      fail("truncated entity decoded");
    } catch (EOFException expected) { }
    // Truncated and unknown header codes.
    assertDecodeFails(EOFException.class, bytes(0x8D, 0x02, 0x04));
    // A textual header whose value 'b' has no terminating 0x00 byte, so the decoder reaches the
    // end of input.
    assertDecodeFails(EOFException.class, bytes('X', '-', 'A', 0x00, 'b'));
    // This input is complete but not decodable, so it must fail as malformed and not as truncated.
    assertDecodeFails(DecodingException.class, bytes(0xFF, 0x80));
  }

  /**
   * The value returned is the decoder's rebuilt text, so the tests below compare against that
   * normalised form and not always against the input.
   */
  static String roundTrip(String name, String value) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    HeaderEncoding.encode(headers(name, value), out);
    return HeaderEncoding.decode(new ByteArrayInputStream(out.toByteArray()), 0).getHeaderValue(name);
  }

  @Test
  public void emptyListElementsAndZeroQuality() throws Exception
  {
    // Empty list elements are dropped and the remaining elements are joined with ", ". A quality
    // of q=0 comes back as q=0.0.
    assertEquals("utf-8, iso-8859-1", roundTrip("Accept-Charset", ",utf-8,,iso-8859-1"));
    assertEquals("utf-8; q=0.0", roundTrip("Accept-Charset", "utf-8; q=0"));
  }

  @Test
  public void credentials() throws Exception
  {
    // The Basic credentials of "ann:a:b" have the user "ann" and the password "a:b", so the round
    // trip must keep the part after the first colon whole.
    String basic = "basic " + java.util.Base64.getEncoder().encodeToString("ann:a:b".getBytes());

    // A password may hold a colon; other schemes keep their credentials or parameters.
    assertEquals(basic, roundTrip("Authorization", basic));
    assertEquals("Foo abc", roundTrip("Authorization", "Foo abc"));
    assertEquals("Digest username=\"ann\", uri=\"/\"", roundTrip("Authorization", "Digest username=\"ann\", uri=\"/\""));
  }

  @Test
  public void dates() throws Exception
  {
    String date = "Sun, 06 Nov 1994 08:49:37 GMT";

    // Retry-After and If-Range can also carry other kinds of value in HTTP, so these lines test
    // their date form, which must come back as the same date string.
    assertEquals("Thu, 01 Jan 2099 00:00:00 GMT", roundTrip("Expires", "Thu, 01 Jan 2099 00:00:00 GMT"));
    assertEquals(date, roundTrip("Retry-After", date));
    assertEquals(date, roundTrip("If-Range", date));
  }

  @Test
  public void decodedMultipartEncodesAgain() throws Exception
  {
    // Two parts: text/plain "ab", then X-A: b with the data "c".
    byte[] entity = bytes(0x02,
                          0x01, 0x02, 0x83, 'a', 'b',
                          0x07, 0x01, 0x00, 'X', '-', 'A', 0x00, 'b', 0x00, 'c');
    // The same EntityEncoding instance both decodes and encodes, so decoding must keep each part's
    // headers and data exactly enough to rebuild the count, the lengths and the header bytes.
    EntityEncoding encoding = new EntityEncoding();
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    encoding.decode(new ByteArrayInputStream(entity), headers("Content-Type", "application/vnd.wap.multipart/mixed"));
    encoding.encode(out);
    assertArrayEquals(entity, out.toByteArray());
  }

  /**
   * fail throws an AssertionError, which is not an Exception, so a successful decode is not caught
   * here and fails the test, showing the decoded list. The class is compared exactly, so a
   * subclass of the expected exception does not pass.
   */
  static void assertDecodeFails(Class<?> kind, byte[] wire)
  {
    try {
      fail("decoded " + HeaderEncoding.decode(new ByteArrayInputStream(wire), 0));
    } catch (Exception e) {
      assertEquals(kind, e.getClass());
    }
  }
}
