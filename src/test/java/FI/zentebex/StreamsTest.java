/*
 * Tests ChannelSocket's streams over a real loopback TCP connection, and SequenceReader. Before
 * each test, connect opens a server channel, connects a blocking client to it, and accepts the
 * server end s. It makes s non-blocking, registers it for reads with a selector and wraps it in a
 * ChannelSocket; close releases all four after each test. The ChannelSocket tests call signal on
 * socket.in or socket.out themselves after the selector reports readiness.
 */
package FI.zentebex;

import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The streams of ChannelSocket over a loopback connection, and SequenceReader; no job of the
 * program runs through them.
 */
public class StreamsTest {

    @Test
    public void zeroLengthReadOfASequence() throws Exception {
        // A read of length 0 returns 0 and consumes nothing, so the next read still yields 'a'
        // from the first reader.
        SequenceReader r = new SequenceReader(Collections.enumeration(Arrays.<Reader>asList(new StringReader("ab"), new StringReader("c"))));
        assertEquals(0, r.read(new char[1], 0, 0));
        assertEquals('a', r.read());
    }

    ServerSocketChannel ss;
    SocketChannel client, s;
    Selector selector;
    ChannelSocket socket;

    @Before
    public void connect() throws Exception {
        ss = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        client = SocketChannel.open(ss.getLocalAddress());
        s = ss.accept();
        // The channel must be non-blocking before it is registered; otherwise register throws
        // IllegalBlockingModeException.
        s.configureBlocking(false);
        selector = Selector.open();
        s.register(selector, SelectionKey.OP_READ);
        socket = new ChannelSocket(selector, s);
    }

    @After
    public void close() throws Exception {
        selector.close();
        s.close();
        client.close();
        ss.close();
    }

    @Test(timeout = 10000)
    public void dataSignalledBeforeTheReadIsRead() throws Exception {
        client.write(ByteBuffer.wrap("hello".getBytes()));
        // select returns once the five bytes are readable, and only then is the input stream
        // signalled, before the read begins.
        selector.select();
        socket.in.signal();
        assertEquals('h', socket.getInputStream().read());
    }

    @Test(timeout = 20000)
    public void writeToAFullChannelSendsEveryByte() throws Exception {
        // A small send buffer makes the 8 MiB write fill the channel quickly, so the output stream
        // has to wait for writability.
        s.socket().setSendBufferSize(4096);
        // Selector loop: each writable key signals socket.out. The loop ends when close() closes
        // the selector and select fails, an exception this thread catches.
        new Thread(() -> {
            try {
                while (selector.isOpen()) {
                    selector.select(100);
                    for (SelectionKey key : selector.selectedKeys())
                        if (key.isWritable()) socket.out.signal();
                    selector.selectedKeys().clear();
                }
            } catch (Exception e) {
            }
        }).start();
        // The array is 8 << 20 = 8,388,608 bytes. Filling it with i % 251 means a lost or repeated
        // block shifts the pattern, and the array comparison then fails.
        byte[] data = new byte[8 << 20];
        for (int i = 0; i < data.length; i++) data[i] = (byte)(i % 251);
        new Thread(() -> {
            try {
                socket.getOutputStream().write(data);
                // Closing s after the write gives the client end of stream, which lets
                // readAllBytes return.
                s.close();
            } catch (Exception e) {
            }
        }).start();
        // the peer begins reading once the send buffer is full
        Thread.sleep(500);
        assertArrayEquals(data, client.socket().getInputStream().readAllBytes());
    }
}
