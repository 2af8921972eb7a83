package FI.zentebex.cellular;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.HexDumpEncoder;
import FI.zentebex.common.LimitInputStream;
import FI.zentebex.common.Support;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>
 * Test harness for encoding tests.
 * </p>
 * <p>
 * With one of the options <code>-encode</code>, <code>-decode</code>,
 * <code>-html</code> or <code>-wml</code>, the entity is read from the given
 * URL or, if none is given, from the standard input.
 * </p>
 * <p>
 * Without an option, test cases are read in batch mode from the standard
 * input. Each test case starts with a <code>%</code> character followed by a
 * name of the test case. The name is followed by header lines, one per line,
 * which are terminated by a line containing only one of the characters
 * <code>&gt;</code>, <code>&lt;</code>, <code>=</code>, <code>!</code> or
 * <code>-</code>. That line is followed by a line of the form
 * <code>length[/decodeLength]: hex bytes</code> giving the expected encoding.
 * Text after a sharp (<code>#</code>) character is ignored as a comment.
 * </p>
 * <ul>
 * <li>'-' The test case never fails.</li>
 * <li>'!' A decoding failure is accepted.</li>
 * <li>'&lt;' The test case succeeds if the headers decoded from the expected
 * bytes equal the original headers.</li>
 * <li>Otherwise the generated encoding must be equal to the expected one and
 * both must be decodable.</li>
 * </ul>
 */
public class EncodingTest
{
  /**
   * Test encoding and decoding.
   *
   * @param  args            an optional mode, a URL to read from and an
   *                         output file name. If no URL is given, input is
   *                         read from the standard input device.
   *
   * @exception  Exception   on all failures.
   */
  public static void main(String args[]) throws Exception
  {
    // Tables must be loaded and the static storage choice fixed before any instance exists,
    // because each new EntityEncoding picks memory or file storage when it is constructed.
    EntityEncoding.initialize(null, null, false);
    EntityEncoding test = new EntityEncoding();

    try {
      URLConnection source = null;
      URL base;
      InputStream input;

      // Without arguments, or with only an option, input comes from standard input. The base
      // "file:unnamed" has an empty host, which routes the -encode branch to read headers from the
      // stream, since source stays null there.
      if (args.length == 0 || (args[0].startsWith("-") && args.length < 2)) {
        base = new URL("file:unnamed");
        input = System.in;
      } else {
        base = new URL(args[0].startsWith("-") ? args[1] : args[0]);
        input = (source = base.openConnection()).getInputStream();
      }

      String mode = args.length > 0 ? args[0].toLowerCase() : "";

      if (mode.equals("-encode")) {
        ByteArrayOutputStream encodeBuffer = new ByteArrayOutputStream();
        HeaderList headers = new HeaderList();

        // An empty host means a file or standard input, where header lines precede the body in the
        // stream itself. Otherwise the headers come from the URL connection.
        if (base.getHost().equals("")) {
          Support.readHeaderList(input, headers);
        } else {
          // field key at index 0 may be null for the status line
          for (int index = 0; ; ++index) {
            String key = source.getHeaderFieldKey(index);

            // Past index 0, the first null key ends the header fields.
            if (key == null && index != 0) break;
            else if (key != null)
              headers.append(new Header(
                                key,
                                source.getHeaderField(index)));
          }
        }

        // The plain text form is written only to measure its size for the compression ratio. The
        // buffer is reset right after.
        Support.sendHeaderList(encodeBuffer, headers);

        int originalSize = encodeBuffer.size();

        encodeBuffer.reset();
        headers.dump(System.out);
        test.encode(headers, input, encodeBuffer, false); // may change headers

        // Only the encoded header bytes are in the buffer at this point. The body is appended by
        // the next call, so this size separates headers from body.
        int encodedSize = encodeBuffer.size();

        test.encode(encodeBuffer);

        if (args.length > 2) {
          OutputStream out = new BufferedOutputStream(
                                new FileOutputStream(args[2]));

          // The file layout is a uintvar header length, then encoded headers, then body. This is
          // the layout that -decode expects.
          EntityEncoding.encodeUIntVar(out, encodedSize);
          encodeBuffer.writeTo(out);
          out.close();
        }

        byte[] encoded = encodeBuffer.toByteArray();

        new HexDumpEncoder().encodeBuffer(encoded, System.out);
        System.out.println();

        test.reset();

        ByteArrayInputStream encodedStream = new ByteArrayInputStream(encoded);

        // Headers are decoded from at most encodedSize bytes. The body length is what remains,
        // e.g. 120 bytes available with 20 header bytes leaves 100 body bytes.
        test.decode(System.out, test.decode(encodedStream,
                    EntityEncoding.decode(new LimitInputStream(
                        encodedStream, encodedSize),
                        encodedStream.available() - encodedSize, false)));
        System.out.println();
        // Double division never throws. An empty original header list yields NaN or Infinity
        // instead.
        System.out.println("Compressed size of headers = " + encodedSize +
                           " (from original = "+(double)encodedSize/originalSize*
                           100. + "%)");
        System.out.println();
      } else if (mode.equals("-decode")) {
        ByteArrayOutputStream decodeBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[Support.bufferLength];

        // The whole input is buffered, because the header length prefix must be read before the
        // rest can be split.
        for (int bytes; (bytes = input.read(buffer)) > 0; )
          decodeBuffer.write(buffer, 0, bytes);

        ByteArrayInputStream encodedStream =
          new ByteArrayInputStream(decodeBuffer.toByteArray());

        decodeBuffer.reset();

        // The leading uintvar is the encoded header length written by -encode.
        int encodedSize = (int)EntityEncoding.decodeUIntVar(encodedStream);

        test.decode(decodeBuffer, test.decode(encodedStream,
                    EntityEncoding.decode(new LimitInputStream(
                        encodedStream, encodedSize),
                        encodedStream.available() - encodedSize, false)));

        byte[] decoded = decodeBuffer.toByteArray();

        decodeBuffer.reset();
        test.reset();
        // The decoded text is encoded again with no header list, so its headers are parsed from
        // the stream. The result shows whether the round trip reproduces the input.
        test.encode(new ByteArrayInputStream(decoded), decodeBuffer, true);
        test.encode(decodeBuffer);

        if (args.length > 2) {
          OutputStream
            out = new BufferedOutputStream(new FileOutputStream(args[2]));

          decodeBuffer.writeTo(out);
          out.close();
        }

        new HexDumpEncoder().encodeBuffer(decodeBuffer.toByteArray(), System.out);
      } else if (mode.equals("-html")) {
        Vector links = new Vector();

        HTMLExtractor.extract(input,
                              base,
                              links,
                              new Hashtable<URL, Boolean>());
        System.out.println(links);
      } else if (mode.equals("-wml")) {
        Vector links = new Vector();

        WMLExtractor.extract(input,
                             base,
                             links,
                             new Hashtable<URL, Boolean>());
        System.out.println(links);
      } else {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamTokenizer
        text = new StreamTokenizer(new InputStreamReader(input));

      // Every byte is first made a word character, and the calls after it override single
      // characters. As a result each line becomes one word token, blank lines produce no token,
      // and text from '#' to line end is dropped.
      text.resetSyntax();
      text.wordChars(0, 0xFF);
      text.whitespaceChars('\r', '\r');
      text.whitespaceChars('\n', '\n');
      // '%' is its own token, so the rest of the line is the test case name.
      text.ordinaryChar('%');
      text.commentChar('#');

      String name;
      int errors = 0;

      while (text.nextToken() != StreamTokenizer.TT_EOF) {
        // Tokens outside a test case are skipped. A '%' not followed by a name is pushed back and
        // ignored.
        if (text.ttype != '%') continue;
        else if (text.nextToken() != StreamTokenizer.TT_WORD)
          { text.pushBack(); continue; }
        else name = text.sval;

        do {
          System.out.println(name);

          HeaderList headers = new HeaderList();
          StringBuffer lines = new StringBuffer();
          char specification;

          do {
            // A specification line must start with its character, since charAt(0) is tested after
            // a trim of length 1. " >" is taken as a header line. The extra CRLF ends the header
            // text with an empty line, because blank lines never reach here as tokens.
            if (text.nextToken() != StreamTokenizer.TT_WORD)
              throw new ParseException(
                          "Header line list is invalid",
                          text.lineno());
            else if (text.sval.trim().length() == 1 &&
                     "><=!-".indexOf(specification = text.sval.charAt(0)) != -1)
              { headers.setHeaders(lines.append("\r\n").toString()); break; }
            else
              lines.append(text.sval+"\r\n");
          } while (true);

          headers.dump(System.out);

          if (text.nextToken() != StreamTokenizer.TT_WORD)
            throw new ParseException(
                        "Encoding byte list is missing",
                        text.lineno());

          StringTokenizer lineTokens = new StringTokenizer(text.sval, ":");

          if (!lineTokens.hasMoreTokens())
            throw new ParseException(
                        "Length of encoding is missing",
                        text.lineno());

          StringTokenizer lengthTokens =
            new StringTokenizer(lineTokens.nextToken(), "/");
          // decodeLength is -1 when no "/n" follows the length. expectedLength is only printed and
          // never compared with the byte count.
          int expectedLength =
                Integer.parseInt(lengthTokens.nextToken().trim()),
              decodeLength = lengthTokens.hasMoreTokens() ?
                             Integer.parseInt(lengthTokens.nextToken().trim()) :
                             -1;
          StringTokenizer expectedTokens =
            new StringTokenizer(lineTokens.nextToken());

          // Hex bytes are separated by whitespace. write keeps only the low 8 bits of each value.
          while (expectedTokens.hasMoreTokens())
            out.write(Integer.parseInt(expectedTokens.nextToken(), 16));

          byte[] expected = out.toByteArray();

          out.reset();
          EntityEncoding.encode(headers, out);

          byte[] generated = out.toByteArray();

          out.reset();

          HeaderList result = null;
          Exception testError = null;

          try {
            result = EntityEncoding.decode(
                        new ByteArrayInputStream(generated), decodeLength);
            System.out.println("Decoded header list from generated bytes=");
            result.dump(System.out);
          } catch (IOException | DecodingException error) {
            testError = error;
          }

          boolean error;

          if (error = testError != null) {
            testError.printStackTrace(System.out);
          }

          // Cleared so that the '<' check sees only headers decoded from the expected bytes.
          result = null;

          try {
            result = EntityEncoding.decode(
                        new ByteArrayInputStream(expected), decodeLength);
            System.out.println("Decoded header list from test bytes=");
            result.dump(System.out);
          } catch (IOException | DecodingException error2) {
            // The caught exception is never null, so any failure here also sets error.
            error = (testError = error2) != null;

            if (error)
              testError.printStackTrace(System.out);
          }

          // A case passes on '-', on '!' with any decoding failure, on '<' when the expected bytes
          // decode to the original headers in any order, or when both decodings succeed and the
          // bytes are identical. '>' and '=' rely only on the last condition.
          if (specification != '-' &&
              !(specification == '!' && error) &&
              !(specification == '<' &&
                result != null && headerListsEquals(headers, result)) &&
              !(!error && Support.compare(expected, generated) == 0))
             { System.out.println("Expected encoding=");
               System.out.print(expectedLength + ": ");
               new HexDumpEncoder().encodeBuffer(expected, System.out);
               System.out.println("Generated encoding=");
               System.out.print(generated.length + ": ");
               new HexDumpEncoder().encodeBuffer(generated, System.out);
              errors++;
            }

          System.out.println();
          break;
        } while (true);
      }

      if (errors > 0) System.out.println(errors + " failures");
      }
    } catch (ParseException error) {
      // The error offset carries the tokenizer line number given when the exception was built.
      System.out.println("Parsing failed: "+error.toString()+
                         " in line "+error.getErrorOffset());
    } finally { test.reset(); }
  }

  /**
   * Determine whether two header lists are equal or not. Element order
   * is not significant.
   *
   * @param  headers1          a header list.
   * @param  headers2          a header list.
   */
  static boolean headerListsEquals(HeaderList headers1, HeaderList headers2)
  {
    // With equal sizes, every header of the second list must remove one match from a copy of the
    // first. So order is ignored but duplicate counts must agree.
    if (headers1.size() != headers2.size()) return false;
    else {
      // The copy keeps the caller's list intact while matches are removed.
      headers1 = (HeaderList)headers1.clone();

      for (Iterator iterator = headers2.iterator(); iterator.hasNext(); ) {
        Header header1 = (Header)iterator.next();

        if (!headers1.remove(header1)) return false;
      }

      return true;
    }
  }
}

//end of EncodingTest.java
