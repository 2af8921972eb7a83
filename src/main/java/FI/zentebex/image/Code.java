/*
 * Entry in the LZW string table: last byte, first byte, string length, index of prefix entry.
 */
package FI.zentebex.image;

class Code
{
    int nextx;
    int length;
    byte value;
    byte firstchar;
}
