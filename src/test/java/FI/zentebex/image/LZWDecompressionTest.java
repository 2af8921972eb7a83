/*
 * Builds the expected 40x20 RGB pixels from a formula and decodes the LZW strip of strip.tif into
 * a buffer of exactly that size. It then checks both the byte count that decode returns and every
 * byte.
 */
package FI.zentebex.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

/**
 * Decodes the strip of strip.tif, a 40x20 RGB image made with
 * "tiffcp -c lzw -r 20": one LZW strip at file offset 8.
 */
public class LZWDecompressionTest
{
    @Test
    public void decodesLibtiffStrip() throws Exception
    {
        // The image is 40 * 20 * 3 = 2400 bytes, interleaved row by row. Each byte value is cast
        // down to its low 8 bits; at x=39, y=19 the blue value is 5187, which becomes 67.
        byte expected[] = new byte[40 * 20 * 3];
        for (int y = 0, i = 0; y < 20; y++)
            for (int x = 0; x < 40; x++)
            {
                expected[i++] = (byte)(x * 6);
                expected[i++] = (byte)(y * 12);
                expected[i++] = (byte)(x * y * 7);
            }
        File file = new File(getClass().getResource("strip.tif").toURI());
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try
        {
            // decode is given the file already positioned at the strip, which starts at offset 8.
            in.seek(8);
            byte output[] = new byte[expected.length];
            assertEquals(expected.length, new LZWDecompression().decode(in, output));
            assertArrayEquals(expected, output);
        }
        finally
        {
            in.close();
        }
    }
}
