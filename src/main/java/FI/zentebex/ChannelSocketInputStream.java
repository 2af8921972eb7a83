/*
 * Reads a SocketChannel through a blocking InputStream interface. Bytes go from the channel into
 * one direct buffer and are served from there. When the buffer is empty and the channel gives
 * nothing, the reader waits on this object until signal() is called. EOF is latched in a flag that
 * the channel's end, an interrupt or close() sets.
 */
package FI.zentebex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class ChannelSocketInputStream extends java.io.InputStream {

    SocketChannel socketChannel = null;
    Selector selector = null;
    ByteBuffer buffer = null;
    boolean eof = false;

    public ChannelSocketInputStream(Selector selector, SocketChannel s) {
        this.selector = selector;
        this.socketChannel = s;
        this.buffer = ByteBuffer.allocateDirect(FI.zentebex.common.Support.bufferLength);
        // Flipping the fresh buffer makes its limit zero, so remaining() starts at 0 and the first
        // read goes to the channel.
        this.buffer.flip();
    }

    /**
     * Returns true at end of stream: already at EOF, or interrupted while waiting. With buffered
     * bytes it returns at once; otherwise it reads from the channel and, while that brings nothing,
     * waits for signal() and reads again. The lock is held from the read to the wait, so a
     * signal() cannot come between them.
     */
    private boolean demandRead() throws IOException {
        if (this.eof) return true;
        if (this.buffer.remaining() > 0) return false;
        try {
            synchronized(this) {
                for (this.readBuffer(); this.buffer.remaining() == 0 && !this.eof; this.readBuffer())
                    this.wait();
            }
        } catch (InterruptedException e) {
            // The interrupt is treated as end of stream, and the flag is restored so callers can
            // still see it.
            this.eof = true;
            Thread.currentThread().interrupt();
            return true;
        }
        return false;
    }

    private synchronized void leaveRead() {  
    }

    private void readBuffer() throws IOException {
        // Clearing only a drained buffer keeps any unread bytes; demandRead calls this only after
        // remaining() is 0.
        if (this.buffer.remaining() == 0) this.buffer.clear();
        int n = this.socketChannel.read(this.buffer);
        // A non-blocking read may return 0, which leaves the buffer empty, so demandRead waits
        // again; only -1 latches EOF.
        if (n == -1) this.eof = true;
        this.buffer.flip();
    }

	/**
	 * Wakes every reader waiting in demandRead so it tries the channel again.
	 */
	void signal() {
        synchronized (this) {
            this.notifyAll();
        }
	}

    public final int read(byte[] b) throws IOException {
        return this.read(b,0,b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (this.eof || this.demandRead()) return -1;
        try {
            // Returns at most what is buffered, so a 4096-byte request against 100 buffered bytes
            // yields 100.
            int n = Math.min(len,this.buffer.remaining());
            this.buffer.get(b,off,n);
            return n;
        } finally {
            this.leaveRead();
        }
    }

    public final int read() throws IOException {
        if (this.eof || this.demandRead()) return -1;
        try {
            return (this.buffer.remaining() > 0 ? this.buffer.get() & 0xff : -1);
        } finally {
            this.leaveRead();
        }
    }

    public final long skip(long a) throws IOException {
        if (a <= 0) return a;
        // For a = 3000 the scratch array is 1024 bytes and the loop reads 1024, 1024 and 952; at
        // EOF it stops early and returns the count actually skipped.
        byte[] skipBuffer = new byte[(int) Math.min(1024,a)];
        long remaining = a;
        while (remaining > 0) {
            int n = this.read(skipBuffer,0,(int) Math.min(remaining,skipBuffer.length));
            if (n < 1) break;
            remaining -= n;
        }
        return a-remaining;
    }

    public final int available() throws IOException {
        // Counts only bytes already buffered; the channel is not consulted.
        return this.buffer.remaining();
    }

    public final void close() throws IOException {
        // Only latches EOF for later reads; the channel itself stays open.
        this.eof = true;
    }

}

// EOF
