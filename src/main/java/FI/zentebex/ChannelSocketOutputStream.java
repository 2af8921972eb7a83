package FI.zentebex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

class ChannelSocketOutputStream extends java.io.OutputStream {

    SocketChannel socketChannel = null;
    Selector selector = null;
    ByteBuffer buffer = null;

    public ChannelSocketOutputStream(Selector selector, SocketChannel s) {
        this.selector = selector;
        this.socketChannel = s;
        this.buffer = ByteBuffer.allocateDirect(FI.zentebex.common.Support.bufferLength);
        this.buffer.clear();
    }

    /**
     * Enables write interest and wakes the selector so it sees the change, then waits for signal()
     * before writing; this repeats until the buffer is sent. Returns true if interrupted, without
     * writing. The lock is taken first, so a signal() cannot come before the wait.
     */
    private boolean demandWrite() throws IOException {
        SelectionKey key = this.socketChannel.keyFor(this.selector);
        try {
            synchronized(this) {
                key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                this.selector.wakeup();
                this.wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        }
        this.writeBuffer();
        return this.buffer.position() > 0 && this.demandWrite();
    }

    /**
     * Drops write interest so the selector stops reporting writability once the call has finished.
     */
    private void leaveWrite() {  
        SelectionKey key = this.socketChannel.keyFor(this.selector);
        key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
    }

    /**
     * Flips to drain, writes once, then compacts, keeping the bytes the channel did not take.
     */
    private void writeBuffer() throws IOException {
        this.buffer.flip();
        this.socketChannel.write(this.buffer);
        this.buffer.compact();
    }

	void signal() {
        synchronized (this) {
            this.notifyAll();
        }
	}

    public final void write(int b) throws IOException {
        try {
            this.buffer.put((byte) b);
            this.demandWrite();
        } finally {
            this.leaveWrite();
        }
    }

    public final void write(byte[] b) throws IOException {
        this.write(b,0,b.length);
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        try {
            while (len > 0) {
                // A sent buffer's limit equals capacity, so each put fits. With a limit of 4096
                // and len 10000 the pieces are 4096, 4096 and 1808.
                int n = Math.min(this.buffer.limit(),len);
                this.buffer.put(b,off,n);
                this.demandWrite();
                off += n;
                len -= n;
            }
        } finally {
            this.leaveWrite();
        }
    }

    /**
     * Every write already waits for its bytes to be sent, so flush and close do nothing.
     */
    public final void flush() throws IOException {
    }

    public final void close() throws IOException {
    }

}

// EOF
