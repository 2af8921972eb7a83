/*
 * Presents a SocketChannel and its Selector as a java.net.Socket. The channel-backed input and
 * output streams built in the constructor are returned in place of Socket's own streams.
 */
package FI.zentebex;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class ChannelSocket extends Socket {

    ChannelSocketInputStream in  = null;
    ChannelSocketOutputStream out = null;
    java.nio.channels.SocketChannel socketChannel = null;
    java.nio.channels.Selector selector = null;
    boolean suspended = false;

    public ChannelSocket(Selector selector, SocketChannel socketChannel) {
        this.selector = selector;
        this.socketChannel = socketChannel;
        this.in = new ChannelSocketInputStream(selector, socketChannel);
        this.out = new ChannelSocketOutputStream(selector, socketChannel);
    }

    /**
     * This object comes from Socket's no-argument constructor and is never connected itself, so
     * code needing addresses or options must use the channel's socket returned here.
     */
    public Socket getSocket() {
        return this.socketChannel.socket();
    }

	public void setSuspended(boolean b) {
        this.suspended = b;
    }

    @Override
    public InputStream getInputStream() {
        return this.in;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.out;
    }

}

// EOF
