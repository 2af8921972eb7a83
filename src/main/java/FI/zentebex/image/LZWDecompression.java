/*
 * Decodes an LZW code stream read from a RandomAccessFile into a caller's byte array. Codes are
 * read most significant bit first. They start at 9 bits and widen up to 12 as the table fills. A
 * clear code resets the table and the width, and an end code stops decoding. Each new table entry
 * links to its prefix entry, so a string is rebuilt by walking the links backwards from its last
 * byte. decode returns the number of bytes written, or -1 for a code it cannot decode or a string
 * longer than the room left.
 */
package FI.zentebex.image;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LZWDecompression extends Decompression
{
    static final int BITS_MIN = 0x9;
    static final int BITS_MAX = 0xc;
    static final int CODE_CLEAR = 0x100;
    static final int CODE_EOI = 0x101;
    static final int CODE_FIRST = 0x102;
    static final int CODE_MAX = 0xfff;
    static final int CSIZE = 0x13ff;

    int dx;
    /**
     * Current code width in bits.
     */
    int nbits;
    /**
     * Bit accumulator; only its low nextbits bits are still unread.
     */
    int nextdata;
    int nextbits;
    int nbitsmask;
    /**
     * The code last read by nextCode.
     */
    int code;
        
    /**
     * Entries 0..255 are fixed single bytes; decode adds entries from CODE_FIRST upward.
     */
    Code[] codetab = new Code[CSIZE];
    
    public LZWDecompression()
    {
        for (code = 0; code < CSIZE; code++)
            codetab[code] = new Code();

        for (code = 0; code < 0x100; code++)
        {
            codetab[code].value = (byte)code;
            codetab[code].firstchar = (byte)code;
            codetab[code].length = 1;
            // A nextx of -1 ends a prefix chain.
            codetab[code].nextx = -1;
        }
    }

    /**
     * Adds one byte, and a second if fewer than nbits bits are then buffered, and takes the top
     * nbits unread bits. With nbits = 9, a first call loads 16 bits and leaves 7, and the next
     * call adds 8 to reach 15 and leaves 6. At end of file read returns -1, which the mask turns
     * into 0xff.
     */
    final void nextCode( RandomAccessFile in ) throws IOException
    {
        nextdata = (nextdata << 8) | (in.read() & 0xff);
        nextbits += 8;
            
        if (nextbits < nbits)
        {
            nextdata = (nextdata << 8) | (in.read() & 0xff);
            nextbits += 8;
        }
        
        code = ((nextdata >> (nextbits - nbits)) & nbitsmask );
        nextbits -= nbits;
    }

    public int decode( RandomAccessFile in, byte[] output ) throws IOException
    {
        int j = 0;
        int outlen = output.length;
        int oldcode = -1;
        int free_entry = CODE_FIRST;

        nbits = BITS_MIN;
        nextbits = 0;
        nextdata = 0;
        nbitsmask = (1 << nbits) - 1;

        // Width grows one code early: at 9 bits, maxcode is 510, so once free_entry reaches 511
        // the next codes are read with 10 bits.
        int maxcode = nbitsmask - 1;
        dx = 0;
        
        while (outlen > 0)
        {
            nextCode( in );

            if (code == CODE_EOI)
                break;

            if (code == CODE_CLEAR)
            {
                // After a clear, the table and width restart and the following code is written out
                // directly as a single byte.
                free_entry = CODE_FIRST;
                nbits = BITS_MIN;
                nbitsmask = (1 << nbits) - 1;
                maxcode = nbitsmask - 1;
                nextCode( in );
                if (code == CODE_EOI)
                    break;
                output[j++] = (byte)code;
                outlen--;
                oldcode = code;
            }
            else
            {
                int incode = code;

                // Fails when no code precedes this one, when the code is past the next free entry,
                // or when the table is full.
                if (oldcode < 0 || incode > free_entry || free_entry >= CSIZE)
                    return -1;

                // The new entry is the previous string plus one byte: the current string's first
                // byte, or the previous string's own first byte when the code is the entry being
                // defined now.
                codetab[free_entry].nextx = oldcode;
                codetab[free_entry].firstchar = codetab[codetab[free_entry].nextx].firstchar;
                codetab[free_entry].length = codetab[codetab[free_entry].nextx].length + 1;
                codetab[free_entry].value = incode < free_entry ? codetab[incode].firstchar : codetab[free_entry].firstchar;

                if (++free_entry > maxcode)
                {
                    if (++nbits > BITS_MAX)
                        nbits = BITS_MAX;
                    nbitsmask = (1 << nbits) - 1;
                    maxcode = nbitsmask - 1;
                }

                oldcode = incode;
                
                if (code >= 0x100)
                {
                    int i, k;

                    // A string that does not fit in the remaining output fails instead of being
                    // truncated.
                    if (codetab[incode].length > outlen)
                        return -1;

                    i = codetab[incode].length;
                    // The string is written from its end: for length 3 at j = 5, k starts at 8 and
                    // the bytes land at 7, 6 and 5.
                    k = j + i;
                    
                    // the string is written backwards from its last byte
                    do
                    {
                        output[--k] = codetab[incode].value;
                    }
                    while ((incode = codetab[incode].nextx) != -1 && k > j);

                    // The chain must end exactly when the string's start is reached; otherwise the
                    // stored length was wrong.
                    if (incode != -1)
                        return -1;
                    j += i;
                    outlen -= i;
                }
                else
                {
                    output[j++] = (byte)code;
                    outlen--;
                }
            }
        }
        
        // Equals j, the number of bytes written.
        return output.length - outlen;
    }
}
