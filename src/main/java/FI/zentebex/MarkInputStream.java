package FI.zentebex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** <tt>MarkInputStream</tt> adds <i>mark/reset functionality</i> 
    to an <tt>InputStream</tt>. After <tt>mark</tt> all bytes read are 
    recorded into a <tt>ByteArrayOutputStream</tt>, and after 
    <tt>reset</tt> they are replayed from a <tt>ByteArrayInputStream</tt> 
    before reading on from the underlying stream. The read ahead limit 
    given to <tt>mark</tt> is ignored.
*/
public class MarkInputStream extends FilterInputStream {

	ByteArrayInputStream bais = null;

	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	/** End of the underlying stream has been reached if true.
    @serial	*/
	boolean ended = false;

	/** Bytes read are recorded into <tt>baos</tt> if true.
	@serial	*/
	boolean marked = false;

	/** <tt>MarkInputStream</tt> has been reset and <tt>read()</tt>s start from 
	<tt>bais</tt> if true.
	@serial	*/
	boolean reading = false;

	/** Constructs a new <tt>MarkInputStream</tt> over <tt>in</tt>.
	@param in		stream to be read
	*/
	public MarkInputStream(InputStream in) {
		super(in);
	}

	/** Reads one byte. Can return <tt>reset()</tt>-ed ones too.
    @return		byte value
	*/
	public int read() throws IOException {
		int q;
		while (true) {
			// Bytes saved at reset are replayed first. When they run out, reading goes on from the
			// underlying stream.
			if (reading) {
				if ((q = bais.read()) != -1)
					break;
				reading = false;
			}
			if (ended)
				return -1;
			if ((q = in.read()) == -1) {
				ended = true;
				return -1;
			}
			// Only bytes from the underlying stream are recorded, and only while marked.
			if (marked)
				baos.write(q);
			break;
		}
		return q;
	}

	/** Returns multiple bytes in a byte array.
    @param b		where bytes are read
    @return		number of bytes read
	*/
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/** Returns multiple bytes in a byte subarray.
    @param b		where bytes are read
	@param off		offset of location where to start
	@param len		maximum number of bytes to be read
    @return		number of bytes read
	*/
	public int read(byte[] b, int off, int len) throws IOException {
		if (ended)
			return -1;
		int q = 0;
		if (reading) {
			// A replay that fills len returns without touching the underlying stream. Otherwise
			// reading continues after the replayed bytes. For example, with len 10 and 4 bytes
			// replayed, up to 6 bytes are read into b at off+4.
			if ((q = bais.read(b, off, len)) >= len)
				return q;
			else if (q > 0) {
				off += q;
				len -= q;
			} else
				q = 0;
			reading = false;
		}
		if (!ended) {
			int rd;
			// A read of 0 is also taken as the end. The replayed count is returned if there was
			// any.
			if ((rd = in.read(b, off, len)) <= 0) {
				ended = true;
				return (q > 0 ? q : rd);
			}
			q += rd;
			if (marked)
				baos.write(b, off, rd);
		}
		return q;
	}

	/** Returns the sum of bytes available from <tt>bais</tt> (if 
	<tt>reading</tt>) and the underlying stream (if <tt>!ended</tt>).
	@return		number of bytes that can be read without blocking
	*/
	public int available() throws IOException {
		int a = (ended ? 0 : in.available());
		return (reading ? bais.available() + a : a);
	}

	/**	Marks the current position in this input stream. Bytes not yet 
	replayed from <tt>bais</tt> are kept for replaying.
	@param n	read ahead limit value (ignored)
	*/
	public void mark(int n) {
		// Mark drops the earlier recording. During a replay, the unread replay bytes become the
		// new recording, and replay goes on from a copy of them. For example, 5 unread bytes are
		// both replayed next and replayed again after a later reset.
		baos.reset();
		marked = true;
		if (!reading)
			return;
		try {
			byte[] b = new byte[bais.available()];
			int q;
			while ((q = bais.read(b)) > 0)
				baos.write(b, 0, q);
		}
		catch (IOException e) {
			// mark cannot throw a checked exception, so it is wrapped.
			throw new RuntimeException(e.toString(), e);
		}
		bais = new ByteArrayInputStream(baos.toByteArray());
	}

	/** Resets the read position in this input stream to previously marked 
	position.
	*/
	public void reset() throws IOException {
		// Recording stops here but baos is kept, so a second reset without a new mark replays the
		// same bytes again.
		bais = new ByteArrayInputStream(baos.toByteArray());
		// ended is cleared only when there is something to replay.
		if (bais.available() > 0)
			ended = false;
		marked = false;
		reading = true;
	}

	/** Answers true to <tt>markSupported()</tt> always.
	@return true
	*/
	public boolean markSupported() {
		return true;
	}
}
