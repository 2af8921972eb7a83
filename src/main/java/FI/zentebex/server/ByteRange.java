package FI.zentebex.server;

/**
 * Byte range of an HTTP Range request, both positions inclusive.
 */
class ByteRange
{
	int firstBytePos;
	int lastBytePos;
}
