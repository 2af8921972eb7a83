package FI.zentebex;

import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * SequenceReader, which no job of the program runs through.
 */
public class StreamsTest {

    @Test
    public void zeroLengthReadOfASequence() throws Exception {
        SequenceReader r = new SequenceReader(Collections.enumeration(Arrays.<Reader>asList(new StringReader("ab"), new StringReader("c"))));
        assertEquals(0, r.read(new char[1], 0, 0));
        assertEquals('a', r.read());
    }
}
