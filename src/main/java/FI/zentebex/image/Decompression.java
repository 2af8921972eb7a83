/*
 * Base decoder that fills an output array from a file and returns the count; this one always
 * returns zero.
 */
package FI.zentebex.image;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Decompression
{
    public int decode( RandomAccessFile data, byte[] output ) throws IOException
    {
        return 0;
    }
}
