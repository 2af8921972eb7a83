package FI.zentebex;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;

/**
 * Provides a reader by connecting readers supplied in an
 * Enumeration together.
 */
public class SequenceReader
  extends Reader {

  Enumeration sequence;
  Reader reader = null;
  /**
   * Holds the last result. Once it is -1, every later read returns -1 without touching the
   * sequence.
   */
  int c = 0;

  /**
   * Creates a reader reading the given readers one after another.
   *
   * @param sequence An enumeration of all the readers to be connected.
   */
  public SequenceReader(
    Enumeration sequence) {

    this.sequence = sequence;
  } // SequenceReader

  /**
   * Reads the next character in the sequence.
   */
  public int read()
    throws IOException {

    if (c == -1)
      return -1;

    while (true) {
      if (reader == null)
        if (sequence.hasMoreElements())
          reader = (Reader)sequence.nextElement();
        else {
          // A null sequence marks the end, and close then returns at once.
          sequence = null;
          return (c = -1);
        } // else

      if ((c = reader.read()) != -1)
        return c;

      // An exhausted reader is closed before the next one is taken.
      reader.close();
      reader = null;
    } // while
  } // read

  /**
   * Reads the next characters in the sequence, at most from one
   * reader per call.
   *
   * @param cbuf the array where to store the characters.
   * @param off the offset where to start storing the characters.
   * @param len the number of characters to be read.
   * @return the actual number of characters read.
   */
  public int read(
    char [] cbuf,
    int off,
    int len)

    throws IOException {

    if (c == -1)
      return -1;

    int count = 0;

    while (true) {
      if (reader == null)
        if (sequence.hasMoreElements())
          reader = (Reader)sequence.nextElement();
        else {
          sequence = null;
          return (c = -1);
        } // else

      count = reader.read(cbuf, off, len);

      // Only -1 moves on to the next reader; a call with len 0 returns 0.
      if (count != -1)
        return count;

      reader.close();
      reader = null;
    } // while
  } // read

  /**
   * Closes all the readers in the sequence.
   */
  public void close()
    throws IOException {

    if (sequence == null)
      return;

    if (reader != null) {
      reader.close();
      reader = null;
    } // if

    // Readers not yet reached are closed as well.
    while (sequence.hasMoreElements())
      ((Reader)sequence.nextElement()).close();
  } // close

} // SequenceReader
