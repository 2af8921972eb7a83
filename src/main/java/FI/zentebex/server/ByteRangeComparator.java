package FI.zentebex.server;

import java.util.Comparator;

/**
 * Comparator implementation for byte range.
 */
class ByteRangeComparator
	implements Comparator<ByteRange>
{
	public int compare (ByteRange range1,ByteRange range2)
	{
		/*
		 * Distinct ranges are never equals.
		 */
		return(range1.firstBytePos-range2.lastBytePos);
	}
}
